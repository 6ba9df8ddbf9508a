package com.calvotro.core.internal.calc;

import com.calvotro.sdk.v3.inventory.TaxRate;

import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

/**
 * Shared pieces of the order maths: fixed-scale division and the result types of a payment's
 * share of an order (service charge and per-rate tax), as computed by the order calculator.
 */
public final class Calc {
  /** Decimal places kept by divideFixedScale. */
  public static final int FIXED_SCALE = 12;

  private Calc() { }

  /** dividend / divisor to FIXED_SCALE places, rounded half up: 10 / 100 is 0.1. */
  public static Decimal divideFixedScale(Decimal dividend, Decimal divisor) {
    return dividend.divide(divisor, FIXED_SCALE, RoundingMode.HALF_UP);
  }

  /** What a payment carries: its service charge and one summary per tax rate. */
  public static class PaymentDetails {
    public final Price serviceCharge;
    public final List<TaxSummary> taxSummaries;

    public PaymentDetails(Price serviceCharge, List<TaxSummary> taxSummaries) {
      this.serviceCharge = serviceCharge;
      this.taxSummaries = taxSummaries != null ? taxSummaries : Collections.<TaxSummary>emptyList();
    }
  }

  /** One tax rate's taxable (net) amount, tax, and gross (net plus tax, or the VAT-inclusive amount). */
  public static class TaxSummary {
    public final TaxRate taxRate;
    public final Price net;
    public final Price tax;
    public final Price gross;

    public TaxSummary(TaxRate taxRate, Price net, Price tax, Price gross) {
      this.taxRate = taxRate;
      this.net = net;
      this.tax = tax;
      this.gross = gross;
    }
  }
}
