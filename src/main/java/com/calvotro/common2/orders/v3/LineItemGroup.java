package com.calvotro.common2.orders.v3;

import android.content.Context;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Line items shown as one row of the order list: items that are alike (see
 * LineItemUtils.inSameGroup) counted as a quantity. What is shown for the row (name, note,
 * discounts, modifiers, flags) comes from its first item; prices are summed over all items.
 */
public class LineItemGroup extends ArrayList<LineItem> {

  /** The first item, or null for an empty group. */
  public LineItem aLineItem() {
    return isEmpty() ? null : get(0);
  }

  /** The item with this id, or null. */
  public LineItem getLineItem(String lineItemId) {
    for (LineItem li : this) {
      if (li.getId() != null && li.getId().equals(lineItemId)) {
        return li;
      }
    }
    return null;
  }

  public int qty() {
    return size();
  }

  public String qtyString() {
    return String.valueOf(qty());
  }

  public String nameString() {
    LineItem li = aLineItem();
    return li != null ? li.getName() : null;
  }

  public String note() {
    LineItem li = aLineItem();
    return li != null ? li.getNote() : null;
  }

  public List<Modification> modifications() {
    LineItem li = aLineItem();
    if (li == null || !li.isNotNullModifications()) {
      return Collections.emptyList();
    }
    return li.getModifications();
  }

  public boolean isRefunded() {
    LineItem li = aLineItem();
    return li != null && Boolean.TRUE.equals(li.getRefunded());
  }

  public boolean isExchanged() {
    LineItem li = aLineItem();
    return li != null && Boolean.TRUE.equals(li.getExchanged());
  }

  public int colorInt() {
    LineItem li = aLineItem();
    return li != null ? LineItemUtils.colorInt(li) : 0;
  }

  public int colorInt(Context context) {
    LineItem li = aLineItem();
    return li != null ? LineItemUtils.colorInt(context, li) : 0;
  }

  /** Sum of the items' prices (unit quantity and paid share applied), without modifiers. */
  public long groupPrice() {
    long total = 0;
    for (LineItem li : this) {
      total += LineItemUtils.price(li);
    }
    return total;
  }

  /** Sum of the items' prices with their modifiers. */
  public long groupPriceAfterModifiers() {
    long total = 0;
    for (LineItem li : this) {
      total += LineItemUtils.totalAfterModifiers(li);
    }
    return total;
  }

  public boolean hasDiscounts() {
    LineItem li = aLineItem();
    return li != null && li.isNotEmptyDiscounts();
  }

  public String getDiscountNames() {
    LineItem li = aLineItem();
    return li != null ? LineItemUtils.getDiscountNames(li) : null;
  }

  /** Sum of the items' discount amounts (discounts are negative). */
  public Long getGroupDiscountAmount() {
    long total = 0;
    for (LineItem li : this) {
      Long amount = LineItemUtils.getDiscountAmount(li);
      if (amount != null) {
        total += amount;
      }
    }
    return total;
  }

  /**
   * The first item's discounts, each with its amount worked out and summed over all items of the
   * group (alike items carry the same discounts in the same order).
   */
  public List<Discount> getGroupDiscounts() {
    List<Discount> result = new ArrayList<Discount>();
    LineItem first = aLineItem();
    if (first == null) {
      return result;
    }
    List<Discount> firstDiscounts = LineItemUtils.getDiscountAdjustments(first, LineItemUtils.totalAfterModifiers(first));
    long[] sums = new long[firstDiscounts.size()];
    for (LineItem li : this) {
      List<Discount> discounts = LineItemUtils.getDiscountAdjustments(li, LineItemUtils.totalAfterModifiers(li));
      for (int i = 0; i < sums.length && i < discounts.size(); i++) {
        Long amount = discounts.get(i).getAmount();
        sums[i] += amount != null ? amount : 0;
      }
    }
    for (int i = 0; i < sums.length; i++) {
      Discount d = firstDiscounts.get(i);
      Discount groupDiscount = new Discount();
      groupDiscount.setId(d.getId());
      groupDiscount.setName(d.getName());
      groupDiscount.setPercentage(d.getPercentage());
      if (d.getDiscount() != null) {
        groupDiscount.setDiscount(new Reference().setId(d.getDiscount().getId()));
      }
      groupDiscount.setAmount(sums[i]);
      result.add(groupDiscount);
    }
    return result;
  }

  /** The group's total after discounts and modifiers, shown negative as the amount given back. */
  public String groupRefundedString(Currency currency) {
    long total = 0;
    for (LineItem li : this) {
      total += LineItemUtils.totalAfterDiscountAndModifiers(li);
    }
    return CurrencyUtils.longToAmountString(currency, -total);
  }
}
