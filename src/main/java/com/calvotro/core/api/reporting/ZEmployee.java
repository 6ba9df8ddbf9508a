package com.calvotro.core.api.reporting;

/**
 * One employee's totals in a Z report.
 */
public class ZEmployee {
  public String employeeId;
  public String employeeName;
  public long numPayments;
  public long paymentAmount;
  public long tipAmount;
}
