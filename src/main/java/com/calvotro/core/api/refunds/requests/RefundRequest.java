/*
 * Request carrying a refund and, for online refunds, the card used; two static factories build it.
 */
package com.calvotro.core.api.refunds.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.refunds.Refund;

public class RefundRequest extends CoreBaseRequest {

  public Refund refund;

  /**
   * The card used for an online refund.
   */
  public PaymentCard card;

  /**
   * Leaves card null; the two-argument factory sets it when a card applies.
   */
  public static RefundRequest createInstance(Refund refund) {
    RefundRequest returnRequest = new RefundRequest();
    returnRequest.refund = refund;
    return returnRequest;
  }

  public static RefundRequest createInstance(Refund refund, PaymentCard card) {
    RefundRequest returnRequest = new RefundRequest();
    returnRequest.refund = refund;
    returnRequest.card = card;
    return returnRequest;
  }
}
