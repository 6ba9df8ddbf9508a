/*
 * Computes money amounts, grouping, colors and display text for order line items. Price math runs
 * in a chain: price applies the unit quantity and the line's share from getPercent;
 * totalAfterModifiers adds the modifier amounts; the discount helpers derive discounts from that
 * subtotal; totalAfterDiscountAndModifiers and the remaining-balance method build on those
 * results. getGroupedLineItems relies on inSameGroup, which compares price, discount names,
 * modifiers, note, bin, user data and paid state. The static RANDOM is shared by every colorInt
 * overload, and each call reseeds it before drawing.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.payments.LineItemPayment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineItemUtils {
    /**
     * Unit quantities are stored in thousandths, so dividing by 1000 turns 1500 into 1.5 units.
     */
    private static final Decimal UNIT_DIVISOR = Decimal.valueOf(1000.0);
    private static final Decimal LONG_ONE_HUNDRED_PERCENT = new Decimal(10000L * 1000);

    /**
     * colorInt indexes this list with a seeded random number. A given id therefore maps to the
     * same entry only while the order and length of the list stay the same.
     */
    public static final List<Integer> colors = new ArrayList<Integer>(Arrays.asList(
            R.color.main_blue, R.color.main_green, R.color.main_orange, R.color.main_red, R.color.main_purple,
            R.color.main_yellow, R.color.main_salmon, R.color.main_light_orange, R.color.main_light_green,
            R.color.main_teal, R.color.main_violet, R.color.main_magenta,

            R.color.main_blue_85, R.color.main_green_85, R.color.main_orange_85, R.color.main_red_85,
            R.color.main_purple_85, R.color.main_yellow_85,
            R.color.main_light_green_85, R.color.main_teal_85, R.color.main_violet_85, R.color.main_magenta_85,

            R.color.main_blue_70, R.color.main_green_70, R.color.main_orange_70, R.color.main_red_70,
            R.color.main_purple_70, R.color.main_yellow_70
    ));

    /**
     * Shared by all colorInt overloads. Each call reseeds it, so a color depends only on the id
     * hash, not on earlier calls, whenever an id is present.
     */
    private static Random RANDOM = new Random();

    /**
     * Seeds from the item id's hash, falling back to the line id's hash, then draws red, green and
     * blue values each from 0 to 127 with full alpha. The same id always gives the same color.
     * With neither id present, the generator is not reseeded and simply continues from its prior
     * state.
     */
    public static int colorInt(LineItem li) {
        Reference itemRef = li.getItem();

        if ((itemRef != null) && (itemRef.getId() != null)) {
            RANDOM.setSeed(itemRef.getId().hashCode());
        } else if (li.getId() != null) {
            RANDOM.setSeed(li.getId().hashCode());
        }
        return Color.argb(255, RANDOM.nextInt(128), RANDOM.nextInt(128), RANDOM.nextInt(128));
    }

    public static int colorInt(Context context, LineItem li) {
        Reference itemRef = li.getItem();

        if ((itemRef != null) && (itemRef.getId() != null)) {
            RANDOM.setSeed(itemRef.getId().hashCode());
        } else if (li.getId() != null) {
            RANDOM.setSeed(li.getId().hashCode());
        }

        // nextInt(size) yields an index from 0 to size - 1, so any palette entry can be chosen.
        return context.getResources().getColor(colors.get(RANDOM.nextInt(colors.size())));
    }

    public static int colorInt(Context context, String id) {
        RANDOM.setSeed(id.hashCode());
        return context.getResources().getColor(colors.get(RANDOM.nextInt(colors.size())));
    }

    public static boolean containsModifier(LineItem li, Modifier m) {
        // Returns false when either argument is null, before delegating to the id-based check.
        return ((li == null) || (m == null)) ? false : containsModifier(li, m.getId());
    }

    public static boolean containsModifier(LineItem li, String modifierId) {
        boolean containsModifier = false;
        if ((li == null) || (modifierId == null)) {
            return containsModifier;
        }
        if (li.isNotNullModifications()) {
            for (Modification mod : li.getModifications()) {
                // Stops at the first modification whose modifier id matches; use modifierCount for
                // how many match.
                if (mod.getModifier().getId().equals(modifierId)) {
                    containsModifier = true;
                    break;
                }
            }
        }

        return containsModifier;
    }

    /**
     * Scales the total after modifiers by the fraction and negates it. For example, a total of
     * 1000 with 0.1 gives -100.
     */
    public static long estimatedDiscount(LineItem li, double discountPerc) {
        return -1 * Math.round(totalAfterModifiers(li) * discountPerc);
    }

    /**
     * Returns the first rate whose id equals rateId, scanning lines and then each line's rates in
     * order. Returns null when lines is null or no rate matches.
     */
    public static TaxRate findTaxRate(Collection<LineItem> lines, String rateId) {
        if (lines != null) {
            for (LineItem line : lines) {
                if (line.isNotNullTaxRates()) {
                    for (TaxRate rate : line.getTaxRates()) {
                        if (rate.getId() != null && rate.getId().equals(rateId)) {
                            return rate;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String formattedUnitNoPriceString(LineItem li) {
        // Returns null unless both unit quantity and unit name are set. For example, 1500 and "lb"
        // give "1.5 lb" in a locale that uses a decimal point.
        return ((li.getUnitQty() == null) || (li.getUnitName() == null))
                ? null
                : unitQtyStr(li) + " " + li.getUnitName();
    }

    /**
     * Same null rule as above, producing "<qty> <unit> @ <price>/<unit>", with the unit price
     * formatted by CurrencyUtils from the line's raw price.
     */
    public static String formattedUnitString(LineItem li, java.util.Currency currency) {
        return ((li.getUnitQty() == null) || (li.getUnitName() == null))
                ? null
                : unitQtyStr(li) + " " + li.getUnitName() + " @ " + CurrencyUtils.longToAmountString(currency, li.getPrice().longValue()) + "/" + li.getUnitName();
    }

    /**
     * Return the list of Discounts with their Amounts calculated based on the LineItem.
     */
    public static List<Discount> getDiscountAdjustments(LineItem li, Long subtotal) {
        List<Discount> discounts = new ArrayList<>();

        if (li.isNotEmptyDiscounts()) {
            // The line's share is read once and applied to every fixed-amount discount.
            LineItemPercent percent = getPercent(li);
            for (Discount d : li.getDiscounts()) {
                // Each discount is copied so that setting the computed amount does not change the
                // discounts stored on the line.
                Discount newDiscount = new Discount();

                newDiscount.setAmount(d.getAmount());
                newDiscount.setPercentage(d.getPercentage());
                newDiscount.setName(d.getName());
                newDiscount.setId(d.getId());

                if (d.getDiscount() != null) {
                    newDiscount.setDiscount(new Reference().setId(d.getDiscount().getId()));
                }

                // A fixed amount is scaled by the line's share. Otherwise OrderUtils.calcAmount
                // derives the amount from the copy, which carries the percentage, and the given
                // subtotal.
                long discountAmount = d.getAmount() != null
                                      ? percent.multiply(d.getAmount())
                                      : OrderUtils.calcAmount(newDiscount, subtotal);

                newDiscount.setAmount(discountAmount);

                discounts.add(newDiscount);
            }
        }
        return discounts;
    }

    /**
     * Joins the discount names with ", " and returns null when nothing was appended. A separator
     * is added only after text already exists, so names A, (none), B give "A, , B", while a
     * leading unnamed discount adds nothing.
     */
    public static String getDiscountNames(LineItem li) {
        String discountNames = null;
        if (li.isNotNullDiscounts()) {
            StringBuilder sb = new StringBuilder();
            for (Discount d : li.getDiscounts()) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                if (d.isNotNullName()) {
                    sb.append(d.getName());
                }
            }
            if (sb.length() != 0) {
                discountNames = sb.toString();
            }
        }

        return discountNames;
    }


    public static Long getDiscountAmount(LineItem lineItem) {
        long discountAmount = 0L;
        // The subtotal already includes the line's share and modifiers, so percentage discounts
        // are computed on that scaled amount.
        long subtotal = totalAfterModifiers(lineItem);

        for (Discount discount : LineItemUtils.getDiscountAdjustments(lineItem, subtotal)) {
            if (discount.getAmount() != null) {
                discountAmount += discount.getAmount();
            }
        }
        return discountAmount;
    }

    public static List<LineItemGroup> getGroupedLineItems(boolean groupItems, List<LineItem> lineItems) {
        // Groups are built in order of first appearance. Each group is filled via group.add, and
        // only new groups are appended to this outer list.
        List<LineItemGroup> groups = new CopyOnWriteArrayList<LineItemGroup>();

        if ((lineItems != null) && (!lineItems.isEmpty())) {
            for (LineItem li : lineItems) {
                boolean added = false;

                if (groupItems) {
                    // add to the first group that is compatible.
                    for (LineItemGroup group : groups) {
                        // Compatibility is checked against the first member only, and the line
                        // joins the earliest matching group.
                        if (LineItemUtils.inSameGroup(li, group.get(0))) {
                            group.add(li);
                            added = true;
                            break;
                        }
                    }
                }

                // With grouping off, or when no group matches, the line starts its own group, so
                // grouping off yields one group per line.
                if (!added) {
                    LineItemGroup newGroup = new LineItemGroup();
                    newGroup.add(li);
                    groups.add(newGroup);
                }
            }
        }

        return groups;
    }

    /**
     * Applies checks in order, and the first difference makes the result false. The lines must
     * match on name when either item id is missing, then on price, item id, refunded, exchanged
     * and printed flags, discount names, modifier ids by position, note, bin name, user data and
     * paid state.
     */
    public static boolean inSameGroup(LineItem myLineItem, LineItem otherLineItem) {
        boolean inSame = true;

        Reference myItem = myLineItem.getItem();
        Reference otherItem = otherLineItem.getItem();

        // When an item id is missing on either side, the names decide this step. Equal names let
        // the comparison continue to the price check.
        if (((myItem == null) || (otherItem == null) || (myItem.getId() == null) || (otherItem.getId() == null))
                && (!myLineItem.getName().equals(otherLineItem.getName()))) {

            inSame = false;
        } else if (LineItemUtils.price(myLineItem) != LineItemUtils.price(otherLineItem)) {
            inSame = false;
        } else if ((myLineItem.isNotNullItem() && otherLineItem.isNotNullItem()) &&
                (myItem.getId() != null) && (otherItem.getId() != null) &&
                (!myLineItem.getItem().getId().equals(otherLineItem.getItem().getId()))) {
            inSame = false;
        } else if (myLineItem.getRefunded() != otherLineItem.getRefunded()) {
            inSame = false;
        } else if (myLineItem.getExchanged() != otherLineItem.getExchanged()) {
            inSame = false;
        } else if (myLineItem.getPrinted() != otherLineItem.getPrinted()) {
            inSame = false;
        } else {
            // Starts false here; only matching discount-name strings, or both lines having none,
            // set it back to true.
            inSame = false;

            String myDiscount = getDiscountNames(myLineItem);
            String otherDiscount = getDiscountNames(otherLineItem);

            if((myDiscount == null) && (otherDiscount == null)) {
                inSame = true;
            }
            if ((myDiscount != null) && (myDiscount.equals(otherDiscount))) {
                inSame = true;
            }

            if (inSame) {
                if (myLineItem.isNotEmptyModifications() != otherLineItem.isNotEmptyModifications()) {
                    inSame = false;
                } else {
                    // Both empty or not null
                    if (myLineItem.isNotEmptyModifications() && otherLineItem.isNotEmptyModifications()) {
                        List<Modification> modList1 = myLineItem.getModifications();
                        List<Modification> modList2 = otherLineItem.getModifications();
                        if (modList1.size() != modList2.size()) {
                            inSame = false;
                        } else {

                            // Modifications are compared position by position, so the same
                            // modifiers in a different order do not match.
                            int numMofifications = modList1.size();
                            for (int i = 0;i < numMofifications; i++) {
                                Modification myMod = modList1.get(i);
                                Modification otherMod = modList2.get(i);

                                if (myMod.isNotNullModifier() && otherMod.isNotNullModifier()) {
                                    if (!myMod.getModifier().getId().equals(otherMod.getModifier().getId())) {
                                        inSame = false;
                                        break;
                                    }
                                } else {
                                    // Any modification without a modifier on either side makes the
                                    // lines different.
                                    inSame = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (inSame) {
                    if (!equals(myLineItem.getNote(), otherLineItem.getNote())) {
                        inSame = false;
                    } else if (otherLineItem.getBinName() == null && myLineItem.getBinName() != null) {
                        inSame = false;
                    } else if (otherLineItem.getBinName() != null && !otherLineItem.getBinName().equals(myLineItem.getBinName())) {
                        inSame = false;
                    } else if (otherLineItem.getUserData() == null && myLineItem.getUserData() != null) {
                        inSame = false;
                    } else if (otherLineItem.getUserData() != null && !otherLineItem.getUserData().equals(myLineItem.getUserData())) {
                        inSame = false;
                    } else if (LineItemUtils.isPaid(myLineItem) != LineItemUtils.isPaid(otherLineItem)) {
                        inSame = false;
                    }
                }
            }
        }

        return inSame;
    }

    /**
     * Null-safe equality: two nulls, or the same reference, are equal; one null against a non-null
     * value is not.
     */
    public static boolean equals(Object obj1, Object obj2) {
        if (obj1 == obj2) {
            return true;
        }

        return (obj1 != null) && (obj2 != null) && (obj1.equals(obj2));
    }

    /**
     * Adds up the percentage of every payment that is not refunded, skipping payments with no
     * percentage. No payments, or a null payment list, gives 0.
     */
    public static LineItemPercent percentPaid(LineItem lineItem) {
        long percent = 0;
        List<LineItemPayment> lineItemPayments = lineItem.getPayments();
        if (lineItemPayments != null) {
            for (LineItemPayment lineItemPayment : lineItemPayments) {
                if (!isRefunded(lineItemPayment)) {
                    if (lineItemPayment.getPercentage() != null) {
                        percent += lineItemPayment.getPercentage();
                    }
                }
            }
        }
        return new LineItemPercent(percent);
    }

    public static boolean isPaid(LineItem lineItem) {
        LineItemPercent percent = percentPaid(lineItem);
        // The line counts as paid exactly when the summed percentage is not fractional, as
        // reported by LineItemPercent.
        return !percent.isFractional();
    }

    public static boolean isRefunded(LineItemPayment lineItemPayment) {
        // A null refunded flag counts as not refunded.
        return lineItemPayment.getRefunded() != null && lineItemPayment.getRefunded().equals(Boolean.TRUE);
    }

    public static String modificationsString(Context context, LineItem li) {
        String modString = "";
        if (li.isNotEmptyModifications()) {
            for (Modification m : li.getModifications()) {
                modString += m.getName();
                modString += ", ";
            }

            //substring to remove last ", "
            modString = modString.substring(0, modString.length() - 2);
        } else {
            // Lines without modifications show a localized placeholder instead of an empty string.
            modString = context.getResources().getString(R.string.noItemModifiers);
        }
        return modString;
    }

    public static int modifierCount(LineItem li, Modifier m) {
        return modifierCount(li, m.getId());
    }

    /**
     * Counts every modification whose modifier id equals the given id, so a modifier applied twice
     * gives 2.
     */
    public static int modifierCount(LineItem li, String modifierId) {
        int count = 0;
        if (li.isNotEmptyModifications()) {
            for (Modification mod : li.getModifications()) {
                if(mod.getModifier().getId().equals(modifierId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Without a unit quantity, the raw price is used. With one, price times quantity in
     * thousandths is rounded; both are then scaled by the line's share.
     */
    public static long price(LineItem lineItem) {
        long lineItemPriceCents;
        if (lineItem.getUnitQty() == null) {
            lineItemPriceCents = lineItem.getPrice();
        } else {
            // For example, price 200 and unitQty 1500 give 200 × 1.5 = 300 before the share is
            // applied.
            lineItemPriceCents = Math.round(lineItem.getPrice() * Calc.divideFixedScale(Decimal.valueOf(lineItem.getUnitQty().intValue()), UNIT_DIVISOR).doubleValue());
        }

        LineItemPercent percent = getPercent(lineItem);
        return percent.multiply(lineItemPriceCents);
    }

    public static String priceQuantityString(Modification mod, int quantity, Currency currency) {
        // The quantity is multiplied by the amount with no share applied.
        return CurrencyUtils.longToAmountString(currency, quantity * mod.getAmount());
    }

    public static String priceQuantityString(Modification mod, int quantity, Decimal split, Currency currency) {
        if (split == null) {
            return priceQuantityString(mod, quantity, currency);
        } else {
            // With a split, the raw quantity total is passed through Price.multiply, and its cents
            // are formatted.
            long price = new Price(mod.getAmount() * quantity).multiply(split).getCents();
            return CurrencyUtils.longToAmountString(currency, price);
        }
    }

    public static long subtotal(LineItem li) {
        return totalAfterModifiers(li);
    }

    /**
     * Total if LineItem Discounts are Applied. The LineItem Discounts should be SET on the LineItem itself.
     */
    public static long totalAfterDiscountAndModifiers(LineItem li) {
        // Starts from the subtotal, which includes the share and modifiers, before discounts are
        // added.
        long total = totalAfterModifiers(li);

        Long discount = getDiscountAmount(li);
        // The summed discount is added, not subtracted, so discounts stored as negative amounts
        // lower the total. A zero sum leaves the total as it was.
        if(discount != null && discount != 0) {
            total = Utils.cropLong(total + discount);
        }

        return total;
    }

    public static String totalAfterDiscountAndModifiersString(LineItem li, Currency currency) {
        return CurrencyUtils.longToAmountString(currency, totalAfterDiscountAndModifiers(li));
    }

    /**
     * Each modifier amount is scaled by the same share as the price. For example, price 1000 with
     * a 100 modifier at full share gives 1100; null modifier amounts are ignored.
     */
    public static long totalAfterModifiers(LineItem li) {
        long total = price(li);
        LineItemPercent percent = getPercent(li);
        if (li.isNotNullModifications()) {
            for (Modification m : li.getModifications()) {
                if (m.getAmount() != null) {
                    long amount = percent.multiply(m.getAmount());
                    total += amount;
                }
            }
        }
        return total;
    }

    public static String unitQtyStr(LineItem li) {
        // Requires a non-null unit quantity. The quantity is shown in units using the default
        // locale, so 1500 becomes "1.5" or "1,5".
        Decimal unitQuantity = Calc.divideFixedScale(Decimal.valueOf(li.getUnitQty().intValue()), UNIT_DIVISOR);
        return DecimalFormat.getInstance().format(unitQuantity);
    }

    public static LineItemPercent getPercent(LineItem li) {
        Bundle b = li.getBundle();
        // The line's share is read from the "percent" entry of its bundle. When it is absent, the
        // line counts as one hundred percent.
        LineItemPercent percent = (LineItemPercent) b.getParcelable("percent");
        if (percent == null) {
            percent = LineItemPercent.ONE_HUNDRED;
        }
        return percent;
    }

    /**
     * What is still to be paid on the line: its total after discounts and modifiers less the share
     * paid by payments that were not refunded (a refunded payment's share is owed again).
     */
    public static long totalAfterDiscountsAndModifiersAndRefundsRemaining(LineItem li) {
        long total = totalAfterDiscountAndModifiers(li);
        // The paid share is applied to the same discounted total, so no payments leaves the whole
        // total outstanding.
        return total - percentPaid(li).multiply(total);
    }

}
