/*
 * One modifier choice attached to a line item, with an amount in cents that LineItem adds to its
 * totals and that the methods here format through CurrencyUtils. The amount is a boxed Long, and
 * the price methods unbox it, so they require it to be non-null.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.Ids;

import java.util.Currency;

@Deprecated
public class Modification {
  public String modifierId;
  public String id;
  public Long amount;
  public String name;
  public String alternateName;

  public Modification() {
  }

  public Modification(String modifierId, Long amount, String name, String alternateName) {
    // Each construction draws a new id, so copying a LineItem gives its modifications fresh ids.
    this.id = Ids.nextBase32Id();
    this.modifierId = modifierId;
    this.amount = amount;
    this.name = name;
    this.alternateName = alternateName;
  }

  public String nameString() {
    return name;
  }

  public String alternateNameString() {
    return alternateName;
  }

  public String kitchenNameString(boolean allowsAlternateNames) {
    // Unlike LineItem, an empty but non-null alternateName is still chosen.
    return allowsAlternateNames && alternateName != null ? alternateName : nameString();
  }

  public String priceString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, amount);
  }

  public String priceQuantityString(int quantity, Currency currency) {
    // quantity × amount; for example, 2 × 150 formats 300 cents.
    return CurrencyUtils.longToAmountString(currency, quantity * amount);
  }

  /**
   * With a null ratio this is the plain quantity total; otherwise quantity × amount is wrapped in
   * a Price, multiplied by the split ratio, and read back as cents.
   */
  public String priceQuantityString(int quantity, Decimal splitRatio, Currency currency) {
    String priceQuantity;
    if (splitRatio == null) {
      priceQuantity = priceQuantityString(quantity, currency);
    } else {
      long value = new Price(quantity * amount).multiply(splitRatio).getCents();
      priceQuantity = CurrencyUtils.longToAmountString(currency, value);
    }
    return priceQuantity;
  }

  public String displayString(int quantity, Currency currency) {
        return String.format("%s %s", name, priceQuantityString(quantity, currency));
  }

  public boolean hasPrice() {
    // Unboxes amount, so a null amount throws rather than returning false.
    return amount != 0L;
  }
}
