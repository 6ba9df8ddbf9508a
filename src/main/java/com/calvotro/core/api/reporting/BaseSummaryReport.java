/*
 * Zero-initialized totals read through boxed getters that never return null.
 */
package com.calvotro.core.api.reporting;

public class BaseSummaryReport {
  protected long count = 0;
  protected long amount = 0;
  protected long tipAmount = 0;
  protected long taxAmount = 0;
  protected long serviceChargeAmount = 0;

  public Long getCount() {
    return count;
  }

  public Long getAmount() {
    return amount;
  }

  public Long getTipAmount() {
    return tipAmount;
  }

  public Long getTaxAmount() {
    return taxAmount;
  }

  public Long getServiceChargeAmount() {
    return serviceChargeAmount;
  }

  /**
   * Net adds only tip to amount, while total adds tax and service charge too: amount 1000, tip
   * 150, tax 80, service 50 give 1150 and 1280.
   */
  public Long getNet() {
    return amount + tipAmount;
  }

  public Long getTotal() {
    return amount + taxAmount + tipAmount + serviceChargeAmount;
  }
}
