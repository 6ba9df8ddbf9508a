/*
 * Represents one sold item on an order: its catalog identity, price in cents, tax rates, discount
 * adjustments, modifier choices and split-payment shares. Constructors fill it from a ClientItem,
 * looking up tax rates through TaxRateHelper and falling back to the no-tax set, or deep-copy
 * another LineItem. Totals build in layers: price() scales the base price by the unit quantity and
 * the transient percent, totalAfterModifiers adds modifier amounts, and
 * totalAfterDiscountAndModifiers adds discount amounts computed on that subtotal. The static
 * Random is reseeded from the item id, so the same id always yields the same color.
 */
package com.calvotro.common.base;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.calvotro.common.CommonApplication;
import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.LineItemPercent;
import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.core.PriceType;
import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.Ids;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

@Deprecated
public class LineItem {
  /**
   * unitQty is kept in thousandths, so dividing by 1000 gives real units: 1500 means 1.5 units,
   * and DEFAULT_QTY of 1000 means exactly one unit.
   */
  private static final Decimal UNIT_DIVISOR = Decimal.valueOf(1000.0);
  private static final Integer DEFAULT_QTY = UNIT_DIVISOR.intValue();

  public List<Adjustment> adjustments;
  public List<Modification> modifications;
  public String itemId;
  public String clientId;
  public List<Payment> payments;
  public String name;
  public String alternateName;
  public int color;
  public long price; // cents
  /**
   * Sum of taxRates from TaxRateHelper.sumTaxRates, set by the ClientItem constructors; the copy
   * constructor copies it without recomputing, so it can drift if taxRates is edited afterwards.
   */
  public Long taxRate;
  public List<TaxRate> taxRates;
  public boolean refunded = false;
  /**
   * Every instance gets a fresh id; copy() writes the source id back so the copy keeps its
   * identity, while new LineItem(other) keeps the new one.
   */
  public String id = Ids.nextBase32Id();
  public String productCode; // SKU
  public String note;
  /**
   * Null for items not priced per unit, in which case price() uses price unchanged.
   */
  public Integer unitQty;
  public String unitName;

  public String binName;

  public boolean exchanged = false;

  public boolean printed = false;

  /**
   * Customer supplied data or a line item.
   */
  public String userData;

  /**
   *
   * WARNING:  This value is transient.  We do not currently store it.  It is hints to the client
   * view system (e.g. OrderView) to display the price differently if it is part of a split pay.
   */
  public transient LineItemPercent percent = LineItemPercent.ONE_HUNDRED;

  /**
   * Only the three lists are created, because the totals, discount and grouping loops iterate them
   * without null checks; every other field keeps its default.
   */
  public LineItem() {
    adjustments = new ArrayList<Adjustment>();
    modifications = new ArrayList<Modification>();
    payments = new ArrayList<Payment>();
  }

  @Deprecated
  public LineItem(ClientItem item) {
    this.itemId = item.id;
    this.clientId = item.clientId;
    this.name = item.name;
    this.alternateName = item.alternateName;
    this.price = item.price;
    // Reseeding with the id hash makes the three nextInt calls below repeat for the same id; with
    // a null id the shared generator just continues from its current state.
    if (item.id != null) {
      // Every time we create this item with the same id, we want it to change to the
      // same color.
      random.setSeed(item.id.hashCode());
    }
    // Each channel is drawn from 0..127 with alpha fixed at 255, so the color is never 0.
    this.color = Color.argb(255, random.nextInt(128), random.nextInt(128), random.nextInt(128));
    if (item.useDefaultTaxRates()) {
      taxRates = TaxRateHelper.getDefaultTaxRates(CommonApplication.appContext);
    } else {
      taxRates = TaxRateHelper.getTaxRatesForItem(CommonApplication.appContext, itemId);
    }
    // An item with no matching rates gets the no-tax rate set, so taxRates is not left empty.
    if (taxRates == null || taxRates.size() == 0) {
      taxRates = TaxRateHelper.getTaxRatesFoNoTax(CommonApplication.appContext);
    }
    taxRate = TaxRateHelper.sumTaxRates(taxRates);
    adjustments = new ArrayList<Adjustment>();
    modifications = new ArrayList<Modification>();
    payments = new ArrayList<Payment>();
    this.productCode = item.code;
    this.note = null;
    // Per-unit items start at one unit (1000 thousandths); other items keep unitQty null.
    if (item.priceType == PriceType.PER_UNIT) {
      unitQty = DEFAULT_QTY;
      unitName = item.unitName;
    }
  }

  public LineItem(ClientItem item, Context ctx) {
    this.itemId = item.id;
    this.clientId = item.clientId;
    this.name = item.name;
    this.alternateName = item.alternateName;
    this.price = item.price;
    if (item.id != null) {
      // Every time we create this item with the same id, we want it to change to the
      // same color.
      random.setSeed(item.id.hashCode());
    }
    this.color = Color.argb(255, random.nextInt(128), random.nextInt(128), random.nextInt(128));
    if (item.useDefaultTaxRates()) {
      taxRates = TaxRateHelper.getDefaultTaxRates(ctx);
    } else {
      taxRates = TaxRateHelper.getTaxRatesForItem(ctx, itemId);
    }
    if (taxRates == null || taxRates.size() == 0) {
      taxRates = TaxRateHelper.getTaxRatesFoNoTax(ctx);
    }
    taxRate = TaxRateHelper.sumTaxRates(taxRates);
    adjustments = new ArrayList<Adjustment>();
    modifications = new ArrayList<Modification>();
    payments = new ArrayList<Payment>();
    this.productCode = item.code;
    this.note = null;
    if (item.priceType == PriceType.PER_UNIT) {
      unitQty = DEFAULT_QTY;
      unitName = item.unitName;
    }
  }

  /**
   * Deep-copies the tax rates, adjustments, modifications and payments into new objects; each new
   * Modification gets its own fresh id. Requires the source's adjustments, modifications and
   * payments lists to be non-null, while a null taxRates list stays null. The percent object is
   * shared, not copied.
   */
  public LineItem(LineItem item) {
    this.itemId = item.itemId;
    this.clientId = item.clientId;
    this.name = item.name;
    this.alternateName = item.alternateName;
    this.price = item.price;
    this.color = item.color;
    this.taxRate = item.taxRate;
    this.productCode = item.productCode;
    this.note = item.note;
    this.refunded = item.refunded;
    this.exchanged = item.exchanged;
    this.printed = item.printed;
    this.unitQty = item.unitQty;
    this.unitName = item.unitName;
    this.binName = item.binName;
    this.userData = item.userData;

    if (item.taxRates != null) {
      taxRates = new ArrayList<TaxRate>();
      for (TaxRate taxRate : item.taxRates) {
        taxRates.add(new TaxRate(taxRate.id, taxRate.name, taxRate.rate, taxRate.isDefault, taxRate.deleted));
      }
    }
    adjustments = new ArrayList<Adjustment>();
    for (Adjustment adjustment : item.adjustments) {
      adjustments.add(new Adjustment(adjustment.type, adjustment.amount, adjustment.percentage, adjustment.discountId, adjustment.name));
    }
    modifications = new ArrayList<Modification>();
    for (Modification modification : item.modifications) {
      modifications.add(new Modification(modification.modifierId, modification.amount, modification.nameString(), modification.alternateNameString()));
    }
    payments = new ArrayList<Payment>();
    for (Payment p : item.payments) {
      payments.add(new Payment(p.id, p.percentage));
    }
    percent = item.percent;
  }

  /**
   * Unlike the copy constructor, keeps the same id as this item.
   */
  public LineItem copy() {
    LineItem copy = new LineItem(this);
    copy.id = id;
    return copy;
  }

  @Override
  public String toString() {
    return String.format("%s %s", name, priceString());

  }

  /**
   * Shared by every instance, so a reseed in one constructor or colorInt call affects the next
   * color drawn anywhere.
   */
  static Random random = new Random();

  public String qtyString() {
    return "1";
  }

  public String nameString() {
    return name != null ? name : "";
  }

  public String alternateNameString() {
    return (alternateName != null ? alternateName : "");
  }

  public String kitchenNameString(boolean allowsAlternateNames) {
    // The alternate name is used only when allowed and non-empty; otherwise the regular name, or
    // "" when it is null.
    return allowsAlternateNames && alternateName != null && !TextUtils.isEmpty(alternateName) ? alternateName : nameString();
  }

  public String priceString() {
    return String.valueOf(price());
  }

  /**
   * Example: price 200 cents with unitQty 1500 gives 200 × 1500/1000 = 300, rounded to a long, and
   * that value is then scaled by the split-pay percent.
   */
  public long price() {
    long value;
    if (unitQty == null) {
      value = price;
    } else {
      value = Math.round(price * Calc.divideFixedScale(Decimal.valueOf(unitQty), UNIT_DIVISOR).doubleValue());
    }
    return percent.multiply(value);
  }

  public void setPrice(long price) {
    this.price = price;
  }

  public long total() {
    return price();
  }

  /**
   * A quantity has been specified for this line item. This is the unit price quantity
   *
   * @return
   */
  public Integer unitQty() {
    return unitQty;
  }

  public String unitQtyStr() {
    return Calc.divideFixedScale(Decimal.valueOf(unitQty()), UNIT_DIVISOR).toString();
  }

  public String unitName() {
    return unitName;
  }

  public Long unitPrice() {
    return price;
  }

  /**
   * Each non-null modifier amount is also scaled by percent, so a split share applies to modifiers
   * as well as to the base price.
   */
  public long totalAfterModifiers() {
    long total = total();

    for (Modification mod : modifications) {
      if (mod.amount != null) {
        total += percent.multiply(mod.amount);
      }
    }

    return total;
  }

  /**
   * Discounts are computed on subtotal(), the same modifier-inclusive total, and added as signed
   * amounts; the result passes through Utils.cropLong only when the discount is non-zero.
   */
  public long totalAfterDiscountAndModifiers() {
    long total = totalAfterModifiers();
    Long discountAmount = getDiscountAmount(subtotal());
    if ((discountAmount != null) && (discountAmount != 0L)) {
      total += discountAmount;
      total = smartCropLong(total);
    }
    return total;
  }

  public long subtotal() {
    return totalAfterModifiers();
  }

  /**
   * Refunded or exchanged items count as 0 toward the total.
   */
  public long totalAfterDiscountAndModifiersAndRefunds() {
    return (isRefunded() || isExchanged()) ? 0L : totalAfterDiscountAndModifiers();
  }

  public long smartCropLong(long amount) {
    return Utils.cropLong(amount);
  }

  public String totalAfterDiscountAndModifiersString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, totalAfterDiscountAndModifiers());
  }


  /**
   *
   * @param discountPercentage - between 0 and 1.
   * @return - estimated discount on a line item
   */
  public long estimatedDiscount(double discountPercentage) {
    // The result is negative; for example, a total of 1000 with 0.1 gives -100.
    return -1L * Math.round(totalAfterModifiers() * discountPercentage);
  }

  public long absoluteEstimatedDiscount(double discountPercentage) {
    return Math.abs(estimatedDiscount(discountPercentage));
  }

  /**
   * Assigns a color lazily when none was set, for example after the no-arg constructor, using the
   * same id-seeded scheme as the constructors.
   */
  public int colorInt() {
    if (color == 0) {
      if (itemId != null) {
        // Every time we create this item with the same id, we want it to change to
        // the same color.
        random.setSeed(itemId.hashCode());
      }
      color = Color.argb(255, random.nextInt(128), random.nextInt(128), random.nextInt(128));
    }
    return color;
  }

  public boolean hasDiscounts() {
    for (Adjustment adj : adjustments) {
      if (adj.type == Adjustment.AdjustmentType.DISCOUNT) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns copies so the stored adjustments are not changed: a fixed amount is scaled by percent,
   * otherwise the copy's amount comes from calcAmount on the given subtotal.
   */
  public List<Adjustment> getDiscountAdjustments(Long subtotal) {
    List<Adjustment> discounts = new ArrayList<>();
    for (Adjustment adj : adjustments) {
      if (adj.type == Adjustment.AdjustmentType.DISCOUNT) {
        Adjustment discountCopy  = new Adjustment(adj);
        discountCopy.amount = adj.amount != null ? percent.multiply(adj.amount) : discountCopy.calcAmount(subtotal);
        discounts.add(discountCopy);
      }
    }
    return discounts;
  }

  /**
   * Sums the computed discount amounts, skipping null ones; it is 0 when there are no discounts.
   */
  public Long getDiscountAmount(long subtotal) {
    Long result = 0L;
    for (Adjustment discount : getDiscountAdjustments(subtotal)) {
      result = (discount.amount != null ? result + discount.amount : result);
    }
    return result;
  }

  /**
   * Same sum as the overload, using this item's own subtotal().
   */
  public Long getDiscountAmount() {
    Long result = 0L;
    long subtotal = subtotal();
    for (Adjustment discount : getDiscountAdjustments(subtotal)) {
      result = (discount.amount != null ? result + discount.amount : result);
    }
    return result;
  }

  /**
   * Joins the display names of discount adjustments with ", "; it returns null when there are none
   * or when adjustments is null.
   */
  public String getDiscountNames() {
    String discounts = null;

    if (adjustments != null) {
      StringBuilder sb = new StringBuilder();

      for (Adjustment d : adjustments) {
        if (d.type == Adjustment.AdjustmentType.DISCOUNT) {
          if (sb.length() != 0) {
            sb.append(", ");
          }
          sb.append(d.displayName());
        }
      }

      discounts = (sb.length() == 0 ? null : sb.toString());
    }

    return discounts;
  }

  /**
   * Inner class that orders modifications by nameString().
   */
  public class NameComparator implements Comparator<Modification> {

        @Override
        public int compare(Modification lhs, Modification rhs) {
            return lhs.nameString().compareTo(rhs.nameString());
        }

  }

  public boolean containsModifier(Modifier modifier) {
    for (Modification mod : modifications) {
      // Requires every modification's modifierId to be non-null.
      if (mod.modifierId.equals(modifier.id)) {
        return true;
      }
    }

    return false;
  }

  public int modifierCount(Modifier modifier) {
    int count = 0;

    for (Modification mod : modifications) {
      if (mod.modifierId.equals(modifier.id)) {
        count++;
      }
    }

    return count;
  }

  public void sortModifiers() {
  }

  /**
   * Returns true only when every check passes: both item ids are set and equal, price() matches
   * (percent included), the refunded, exchanged and printed flags match, the joined discount names
   * match, the modifications match position by position by modifierId, the notes, bin names and
   * user data match, and the paid state is the same.
   */
  public boolean inSameGroup(LineItem lineItem) {
    if((lineItem.itemId == null) || (this.itemId == null)) {
      return false;
    }

    if(lineItem.price() != this.price()) {
      return false;
    }

    if(!itemId.equals(lineItem.itemId)) {
      return false;
    }

    if(lineItem.refunded != refunded) {
      return false;
    }

    if(lineItem.exchanged != exchanged) {
      return false;
    }

    if (lineItem.printed != printed) {
      return false;
    }

    String myDiscountName = getDiscountNames();
    String theirDiscountName = lineItem.getDiscountNames();

    if ((myDiscountName == null && theirDiscountName != null)
            || (myDiscountName != null && !myDiscountName.equals(theirDiscountName))) {
      return false;
    }

    // The comparison is positional, so the same modifiers in a different order make the items
    // differ, and any null modifierId fails the match.
    if (modifications.size() != lineItem.modifications.size()) {
      return false;
    } else if (modifications.size() > 0) {
      for (int i = 0; i < modifications.size(); i++) {
        Modification myMod = modifications.get(i);
        Modification theirMod = lineItem.modifications.get(i);
        if (myMod.modifierId == null || theirMod.modifierId == null) {
          return false;
        }
        if (!myMod.modifierId.equals(theirMod.modifierId)) {
          return false;
        }
      }
    }

    // The note is compared only when the other item has one; a null note on the other side passes
    // whatever this item holds.
    if (lineItem.note != null && !lineItem.note.equals(note)) {
      return false;
    }

    if ((lineItem.binName == null && binName != null)
      || (lineItem.binName != null && !lineItem.binName.equals(binName))) {
      return false;
    }

    if ((lineItem.userData == null && userData != null)
      || (lineItem.userData != null && !lineItem.userData.equals(userData))) {
      return false;
    }

    return isPaid() == lineItem.isPaid();
  }

  /**
   * Paid only when the payment percentages add up to exactly 100: 50 + 50 is paid, while 60 + 50
   * or 40 is not. An empty or null list is unpaid.
   */
  public boolean isPaid() {

    if (payments == null || payments.isEmpty()) {
      return false;
    }

    long paid = 0L;
    for (Payment p : payments) {
      paid += p.percentage;
    }

    return paid == 100;
  }

  public String modificationsString(Context ctx) {
    String modStr = "";

    if (modifications != null && modifications.size() > 0) {
      Iterator<Modification> iter = modifications.iterator();
      while (iter.hasNext()) {
        Modification mod = iter.next();
        modStr += mod.nameString();
        modStr += ", ";
      }
      // Every name is followed by ", ", so the last two characters are cut off.
      modStr = modStr.substring(0, modStr.length() - 2); // remove trailing ", "
    } else {
      // When there are no modifications, the localized "no modifiers" resource string is shown
      // instead.
      modStr = ctx.getResources().getString(R.string.noItemModifiers);
    }

    return modStr;
  }

  // i.e. we sold 1.5 YARDS at 2.00 YARD
  public String formattedUnitString(Currency currency) {
    if (unitQty != null && unitName != null) {
      // unitQtyStr converts thousandths to units, so unitQty 1500 at a unit price of 200 cents
      // shows 1.5 with the formatted 200 and the unit name.
      return unitQtyStr() + " @ " + CurrencyUtils.longToAmountString(currency, unitPrice()) + "/" + unitName();
    }

    return null;
  }

  // i.e. we sold 1.5 YARDS
  public String formattedUnitNoPriceString() {
    if (unitQty != null && unitName != null) {
      return unitQtyStr() + " " + unitName();
    }

    return null;
  }

  public boolean isRefunded() {
    return refunded;
  }

  public boolean isExchanged() {
    return exchanged;
  }

  public void setExchanged() {
    this.exchanged = true;
  }

  public List<Modification> modifications() {
    return this.modifications;
  }

  public String note() {
    return this.note;
  }

  @JsonIgnore
  public void setPercent(String paymentId) {
    if (payments != null) {
      for (Payment payment : payments) {
        if (payment.id.equals(paymentId)) {
          this.percent = new LineItemPercent(payment.percentage);
          break;
        }
      }
    }
  }

  @JsonIgnore
  public void setPercent(long percentage) {
    this.percent = new LineItemPercent(percentage);
  }

  @JsonIgnore
  public void setPercent(LineItemPercent percent) {
    this.percent = percent;
  }

  @JsonIgnore
  public LineItemPercent getPercent() {
    return percent;
  }

  /**
   * Every item receives the same percent object.
   */
  public static void setPercent(List<LineItem> lineItems, LineItemPercent percent) {
    for (LineItem item : lineItems) {
      item.setPercent(percent);
    }
  }

  /**
   * Each copy keeps its source item's id.
   */
  public static List<LineItem> copy(List<LineItem> others) {
    List<LineItem> copy = new ArrayList<LineItem>();
    for (LineItem other : others) {
      copy.add(other.copy());
    }
    return copy;
  }

  /**
   * Returns the first tax rate, across all lines, whose rate equals the given value; null when
   * lines is null or nothing matches.
   */
  public static TaxRate findTaxRate(Collection<LineItem> lines, long rate) {
    if (lines == null) {
      return null;
    }
    for (LineItem line : lines) {
      if (line.taxRates != null) {
        for (TaxRate tr : line.taxRates) {
          if (tr.rate != null && tr.rate == rate) {
            return tr;
          }
        }
      }
    }
    return null;
  }

  /**
   * One payment's share of this item, by payment id; isPaid treats the item as fully paid when the
   * shares add up to 100.
   */
  public static class Payment {
    public String id;
    public long percentage;

    public Payment(String id, long percentage) {
      this.id = id;
      this.percentage = percentage;
    }

    public Payment() {
    }
  }

}
