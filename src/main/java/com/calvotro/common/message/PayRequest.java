/*
 * Request carrying an order id and a payment; createRequest fills both public fields in one call.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.payments.Payment;

public class PayRequest extends CoreBaseRequest {
  public String orderId;
  public Payment payment;

  public static PayRequest createRequest(String orderId, Payment payment) {
    PayRequest req = new PayRequest();
    req.orderId = orderId;
    req.payment = payment;
    return req;
  }
}
