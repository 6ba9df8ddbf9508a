/*
 * Plain holder for one cash event: its kind, timestamp, amount change, note, total and employee
 * id.
 */
package com.calvotro.common.message;

public class CashEvent {
  public EventType type;
  public Long timestamp;
  public Long amountChange;
  public String note;
  public Long total;
  public String employeeId;

  public enum EventType {
    TRANSACTION, ADJUSTMENT, OPEN, COUNT, LOAD, UNLOAD
  }
}
