package com.calvotro.core.api.reporting;

/**
 * A cash drawer event (e.g. a cash adjustment) as listed in a Z report; amount in cents.
 */
public class DbCashEvent {
  public String type;
  public long amountChange;
  public String note;
  public String employeeId;
  public long timestamp;
}
