package com.calvotro.core.api.taxrates;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount of a payment, refund or credit taxed at one rate. rate is in 1/100000 of a percent
 * (825000 is 8.25%), amounts in cents. taxAmount, when known, is the tax actually charged.
 */
public class TaxableAmountRate {
  public String id;
  public String name;
  public Long rate;
  public Long taxableAmount;
  public Long taxAmount;
  public Boolean isVat;

  public TaxableAmountRate() {
  }

  public TaxableAmountRate(String id, String name, Long rate, Long taxableAmount) {
    this.id = id;
    this.name = name;
    this.rate = rate;
    this.taxableAmount = taxableAmount;
  }

  /**
   * taxAmount when set, else taxableAmount times rate rounded half up: 1000 at 825000 gives 83.
   * Null when neither can be worked out.
   */
  public Long getTaxPaid() {
    if (taxAmount != null) {
      return taxAmount;
    }
    if (taxableAmount == null || rate == null) {
      return null;
    }
    return BigDecimal.valueOf(taxableAmount).multiply(BigDecimal.valueOf(rate))
        .divide(TaxRate.TAX_RATE_MULTIPLIER, 0, RoundingMode.HALF_UP).longValue();
  }
}
