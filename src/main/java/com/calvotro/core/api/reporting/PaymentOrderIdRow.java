package com.calvotro.core.api.reporting;

/**
 * Payment totals of one group of a Z report (e.g. one card type).
 */
public class PaymentOrderIdRow {
  public long count;
  public long amount;
  public long tipAmount;
  public long taxAmount;
}
