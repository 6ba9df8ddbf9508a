/*
 * Row describing one refund on an order; primitive amounts and ids default to zero, while
 * orderTypeId may be null.
 */
package com.calvotro.core.api.reporting;

public class RefundOrderIdRow {
  public String orderUUID;
  public Long orderTypeId;
  public String refundMerchantTenderLabel;
  public String refundMerchantTenderLabelKey;
  public long refundAmount;
  public long refundTaxAmount;
  public long refundServiceChargeAmount;
  public String employeeId;
  public String employeeName;
  public long refundId;
  public long paymentId;
}
