/*
 * Shows inventory discounts as grid cells and turns a chosen one into an order discount. getView
 * fills each cell with the discount name and, under it, either a formatted currency amount, a
 * percentage, or nothing. getOrderDiscount copies the same entry's id, name, amount and percentage
 * into an order-level Discount. Both methods index the single list given to the constructor, which
 * is also the adapter's backing list, so a grid position maps straight to the discount it shows.
 */
package com.calvotro.register.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.register.R;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Discount;

import java.util.Currency;
import java.util.List;

public class DiscountAdapter extends ArrayAdapter {
  private final Context mContext;
  private final Currency mCurrency;
  /**
   * Same list handed to the superclass, so positions used by getView and getOrderDiscount match
   * the adapter's own positions.
   */
  private List<Discount> discounts;

  public DiscountAdapter(Context mContext, List<Discount> discounts, Currency currency) {
    super(mContext, R.layout.discount_grid_item, discounts);
    this.mContext = mContext;
    this.mCurrency = currency;
    this.discounts = discounts;
  }

  public View getView(int position, View view, ViewGroup parent) {
    View rowView = view;

    if (view == null) {
      // Casts the context to Activity, so the constructor must be given an Activity context or the
      // first inflate throws ClassCastException.
      LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
      rowView = layoutInflater.inflate(R.layout.discount_grid_item, parent, false);
    }

    Discount discount = discounts.get(position);
    TextView text = (TextView) rowView.findViewById(R.id.discountName);
    TextView textSub = (TextView) rowView.findViewById(R.id.discountPrice);

    text.setText(discount.getName());
    // Reset to two lines on every bind because a recycled cell may still carry the three-line
    // setting from a discount with no amount or percentage.
    text.setMaxLines(2);
    // Amount wins over percentage, so a discount carrying both shows only the amount.
    if (discount.getAmount() != null) {
      String amount = CurrencyUtils.longToAmountString(mCurrency, discount.getAmount().longValue());
      textSub.setText(amount);
      textSub.setVisibility(View.VISIBLE);
    } else if (discount.getPercentage() != null) {
      // A percentage of 10 is shown as "10%".
      String percentage = discount.getPercentage() + "%";
      textSub.setText(percentage);
      textSub.setVisibility(View.VISIBLE);
    } else {
      text.setMaxLines(3); // gives us a little more space (no sub-text)
      // Cleared as well as hidden so a recycled cell keeps no stale amount.
      textSub.setText("");
      textSub.setVisibility(View.GONE);
    }
    return rowView;
  }

  /**
   * Throws IndexOutOfBoundsException for a position outside the list.
   */
  private Discount getDiscount(int position) {
    return discounts.get(position);
  }

  /**
   * Returns null only when the list entry itself is null. The reference is set only when the
   * discount has an id, and amount and percentage are copied as they are, so both can be set at
   * once.
   */
  public com.calvotro.sdk.v3.order.Discount getOrderDiscount(int position) {
    Discount discount = getDiscount(position);
    com.calvotro.sdk.v3.order.Discount discountOrderObj = null;
    if (discount != null) {
      discountOrderObj = new com.calvotro.sdk.v3.order.Discount();
      if (discount.isNotNullId()) {
        Reference ref = new Reference();
        ref.setId(discount.getId());
        discountOrderObj.setDiscount(ref);
      }
      discountOrderObj.setName(discount.getName());
      discountOrderObj.setAmount(discount.getAmount());
      discountOrderObj.setPercentage(discount.getPercentage());
    }
    return discountOrderObj;
  }
}
