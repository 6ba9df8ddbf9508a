package com.calvotro.sdk.v3.order;

import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.payments.Payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The order's money maths, in cents. A line is its price (times unitQty / 1000 for per-unit
 * items) plus its modifications plus its discounts (negative; a percentage is taken of the line
 * after modifiers), never below 0 once discounted. The subtotal adds the lines that are not
 * refunded or exchanged; order discounts are taken of the subtotal the same way. Service charge
 * (percent of the discounted subtotal) and tax (each line's tax rates on its share of the
 * discounted subtotal, rates in 1/100000 of a percent, rounded once per rate) are added to give
 * the total; a VAT order's prices already hold their tax, and a tax-removed order has none. The
 * tip stays out of the total. Every result rounds half up to whole cents.
 */
public class OrderCalc {

  private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
  private static final BigDecimal UNIT_DIVISOR = BigDecimal.valueOf(1000);
  /** Rates are in 1/100000 of a percent: 825000 is 8.25%. */
  private static final BigDecimal TAX_RATE_DIVISOR = BigDecimal.valueOf(10000000);
  /** A service charge's percentageDecimal is its percent times 10000. */
  private static final BigDecimal PERCENTAGE_DECIMAL_DIVISOR = BigDecimal.valueOf(10000);
  private static final int SCALE = 12;

  private final Order order;

  public OrderCalc(Order order) {
    this.order = order;
  }

  /** Sum of the lines that are neither refunded nor exchanged, after modifiers and line discounts. */
  public long getLineSubtotal(List<LineItem> lineItems) {
    long subtotal = 0;
    for (LineItem li : nonNull(lineItems)) {
      if (!isTrue(li.getRefunded()) && !isTrue(li.getExchanged())) {
        subtotal += lineTotal(li);
      }
    }
    return subtotal;
  }

  /** Sum of every line, refunded and exchanged ones included. */
  public long getLineSubtotalBeforeRefunds(List<LineItem> lineItems) {
    long subtotal = 0;
    for (LineItem li : nonNull(lineItems)) {
      subtotal += lineTotal(li);
    }
    return subtotal;
  }

  public long getTax() {
    return getTax(order.getLineItems());
  }

  private long getTax(List<LineItem> lineItems) {
    long tax = 0;
    for (RateTotal rate : taxes(lineItems).values()) {
      tax += rate.tax();
    }
    return tax;
  }

  public long getServiceCharge() {
    return getServiceCharge(order.getLineItems());
  }

  private long getServiceCharge(List<LineItem> lineItems) {
    return serviceCharge(discountedSubtotal(getLineSubtotal(lineItems)));
  }

  /** Sum of the payments' tips. */
  public long getTip() {
    long tip = 0;
    if (order.isNotNullPayments()) {
      for (Payment p : order.getPayments()) {
        if (p.getTipAmount() != null) {
          tip += p.getTipAmount();
        }
      }
    }
    return tip;
  }

  /** Subtotal with order discounts, plus service charge, plus tax unless it is VAT; no tip. */
  public long getTotal(List<LineItem> lineItems) {
    long discounted = discountedSubtotal(getLineSubtotal(lineItems));
    long total = discounted + serviceCharge(discounted);
    if (!isVat()) {
      total += getTax(lineItems);
    }
    return total;
  }

  public Calc.PaymentDetails getPaymentDetails(long paymentAmount) {
    return getPaymentDetails(paymentAmount, order.getLineItems());
  }

  /**
   * The share of service charge and of each rate's net, tax and gross that a payment of
   * paymentAmount (tip excluded) carries: each is scaled by paymentAmount / total of lineItems.
   */
  public Calc.PaymentDetails getPaymentDetails(long paymentAmount, List<LineItem> lineItems) {
    long total = getTotal(lineItems);
    List<Calc.TaxSummary> summaries = new ArrayList<Calc.TaxSummary>();
    for (RateTotal rate : taxes(lineItems).values()) {
      long tax = share(rate.tax(), paymentAmount, total);
      long gross = share(rate.gross(), paymentAmount, total);
      long net = isVat() ? gross - tax : share(rate.net(), paymentAmount, total);
      summaries.add(new Calc.TaxSummary(rate.taxRate, new Price(net), new Price(tax), new Price(isVat() ? gross : net + tax)));
    }
    long serviceCharge = share(getServiceCharge(lineItems), paymentAmount, total);
    return new Calc.PaymentDetails(new Price(serviceCharge), summaries);
  }

  // ---- lines

  /** Price times unitQty / 1000 when the line has a unit quantity. */
  static long linePrice(LineItem li) {
    long price = li.getPrice() != null ? li.getPrice() : 0;
    if (li.getUnitQty() == null) {
      return price;
    }
    return round(BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(li.getUnitQty().longValue())).divide(UNIT_DIVISOR));
  }

  static long lineAfterModifiers(LineItem li) {
    long total = linePrice(li);
    if (li.isNotNullModifications()) {
      for (Modification m : li.getModifications()) {
        if (m.getAmount() != null) {
          total += m.getAmount();
        }
      }
    }
    return total;
  }

  /** After modifiers and line discounts; a discounted line never goes below 0. */
  static long lineTotal(LineItem li) {
    long total = lineAfterModifiers(li);
    long discount = discountTotal(li.isNotNullDiscounts() ? li.getDiscounts() : null, total);
    return discount != 0 ? Math.max(total + discount, 0) : total;
  }

  /** A fixed amount counts as stored; a whole percentage gives -(base * percentage / 100). */
  static long discountTotal(List<Discount> discounts, long base) {
    long amount = 0;
    for (Discount d : nonNull(discounts)) {
      if (d.getAmount() != null) {
        amount += d.getAmount();
      } else if (d.getPercentage() != null) {
        amount -= round(BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(d.getPercentage())).divide(HUNDRED));
      }
    }
    return amount;
  }

  // ---- order

  private long discountedSubtotal(long subtotal) {
    long discount = discountTotal(order.isNotNullDiscounts() ? order.getDiscounts() : null, subtotal);
    return discount != 0 ? Math.max(subtotal + discount, 0) : subtotal;
  }

  private long serviceCharge(long base) {
    ServiceCharge sc = order.getServiceCharge();
    if (sc == null) {
      return 0;
    }
    BigDecimal percent;
    Number decimal = sc.getPercentageDecimal();
    Number whole = sc.getPercentage();
    if (decimal != null) {
      percent = new BigDecimal(decimal.toString()).divide(PERCENTAGE_DECIMAL_DIVISOR);
    } else if (whole != null) {
      percent = new BigDecimal(whole.toString());
    } else {
      return 0;
    }
    return round(BigDecimal.valueOf(base).multiply(percent).divide(HUNDRED));
  }

  private boolean isVat() {
    return isTrue(order.getIsVat());
  }

  /**
   * Per tax rate (by id, in first-seen order): the unrounded taxable amounts of the counted lines,
   * each line taking its share of the order discounts. Empty when tax is removed.
   */
  private Map<String, RateTotal> taxes(List<LineItem> lineItems) {
    Map<String, RateTotal> rates = new LinkedHashMap<String, RateTotal>();
    if (isTrue(order.getTaxRemoved())) {
      return rates;
    }
    long subtotal = getLineSubtotal(lineItems);
    long discounted = discountedSubtotal(subtotal);
    for (LineItem li : nonNull(lineItems)) {
      if (isTrue(li.getRefunded()) || isTrue(li.getExchanged()) || !li.isNotNullTaxRates()) {
        continue;
      }
      BigDecimal amount = BigDecimal.valueOf(lineTotal(li));
      if (discounted != subtotal) {
        amount = subtotal == 0 ? BigDecimal.ZERO
            : amount.multiply(BigDecimal.valueOf(discounted)).divide(BigDecimal.valueOf(subtotal), SCALE, RoundingMode.HALF_UP);
      }
      BigDecimal lineRates = BigDecimal.ZERO;
      for (TaxRate tr : li.getTaxRates()) {
        lineRates = lineRates.add(rateOf(tr));
      }
      // In a VAT order the line amount is gross: its net is gross / (1 + all its rates).
      BigDecimal net = isVat() ? amount.divide(BigDecimal.ONE.add(lineRates), SCALE, RoundingMode.HALF_UP) : amount;
      for (TaxRate tr : li.getTaxRates()) {
        RateTotal rate = rates.get(tr.getId());
        if (rate == null) {
          rate = new RateTotal(tr);
          rates.put(tr.getId(), rate);
        }
        rate.net = rate.net.add(net);
        rate.gross = rate.gross.add(amount);
      }
    }
    return rates;
  }

  private static BigDecimal rateOf(TaxRate tr) {
    Long rate = tr.getRate();
    return rate == null ? BigDecimal.ZERO : BigDecimal.valueOf(rate).divide(TAX_RATE_DIVISOR);
  }

  /** One tax rate's unrounded net (taxable) and gross amounts. */
  private class RateTotal {
    final TaxRate taxRate;
    BigDecimal net = BigDecimal.ZERO;
    BigDecimal gross = BigDecimal.ZERO;

    RateTotal(TaxRate taxRate) {
      this.taxRate = taxRate;
    }

    long tax() {
      return round(net.multiply(rateOf(taxRate)));
    }

    long net() {
      return round(net);
    }

    long gross() {
      return isVat() ? round(gross) : net() + tax();
    }
  }

  // ---- helpers

  /** value * part / whole, rounded half up; 0 when whole is 0. */
  private static long share(long value, long part, long whole) {
    if (whole == 0) {
      return 0;
    }
    return BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(part))
        .divide(BigDecimal.valueOf(whole), 0, RoundingMode.HALF_UP).longValue();
  }

  private static long round(BigDecimal value) {
    return value.setScale(0, RoundingMode.HALF_UP).longValue();
  }

  private static boolean isTrue(Boolean b) {
    return b != null && b;
  }

  private static <T> List<T> nonNull(List<T> list) {
    return list != null ? list : Collections.<T>emptyList();
  }
}
