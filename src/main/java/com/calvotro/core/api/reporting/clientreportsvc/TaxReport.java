/*
 * Summarises the net tax collected and the net taxable amount, with per-rate lists for payments,
 * refunds and credits. The constructor starts each list empty so callers can append without null
 * checks.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import com.calvotro.core.api.taxrates.TaxableAmountRate;

import java.util.ArrayList;
import java.util.List;

public class TaxReport {
  public long netTaxCollected;
  public long netTaxableAmount;
  public List<TaxableAmountRate> taxPaymentAmounts;
  public List<TaxableAmountRate> taxRefundAmounts;
  public List<TaxableAmountRate> taxCreditAmounts;

  public TaxReport() {
    this.taxPaymentAmounts = new ArrayList<TaxableAmountRate>();
    this.taxRefundAmounts = new ArrayList<TaxableAmountRate>();
    this.taxCreditAmounts = new ArrayList<TaxableAmountRate>();
  }
}
