package com.calvotro.core.api.reporting;

/**
 * One device's cash totals in a Z report.
 */
public class ZDeviceCashReport {
  public String deviceId;
  public long cashPayments;
  public long cashRefunds;
  public long cashAdjustments;
}
