/*
 * Builds a request to send a receipt for an order, with email and phone, a marketing flag, and
 * payment, refund and credit ids. createRequest copies every argument unchanged into the nested
 * request's public fields, so a null argument stays null.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SendReceipt {

  public static SendReceiptRequest createRequest(
      String orderId,
      String email,
      String phone,
      boolean marketingAllowed,
      String paymentId,
      String refundId,
      String creditId) {
    SendReceiptRequest req = new SendReceiptRequest();
    req.orderId = orderId;
    req.email = email;
    req.phone = phone;
    req.marketingAllowed = marketingAllowed;
    req.paymentId = paymentId;
    req.refundId = refundId;
    req.creditId = creditId;
    return req;
  }

  public static class SendReceiptRequest extends CoreBaseRequest {
    public String orderId;
    public String email;
    public String phone;
    public boolean marketingAllowed;
    public String paymentId;
    public String refundId;
    public String creditId;
  }
}
