/*
 * Tax rate entry that carries an optional explicit tax amount. getTaxPaid returns that amount when
 * it is set and otherwise falls back to the inherited computation.
 */
package com.calvotro.core.api.taxrates;

public class TaxableAmountRateAggregated extends TaxableAmountRate {
  public Long taxAmount;

  @Override
  public Long getTaxPaid() {
    if (taxAmount != null) {
      return taxAmount;
    } else {
      return super.getTaxPaid();
    }
  }

  @Override
  public String toString() {
    return getClass() + "@["
            + "id:" + id + ","
            + "name:" + name + ","
            + "rate:" + rate + ","
            + "amount:" + taxableAmount + ","
            + "taxAmount:" + taxAmount + "]";
  }
}
