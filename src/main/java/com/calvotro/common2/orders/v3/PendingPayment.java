package com.calvotro.common2.orders.v3;

import android.os.Parcelable;

import com.calvotro.common.base.PaymentCardWrapper;
import com.calvotro.common.base.PaymentWrapper;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

/**
 * A PendingPayment is a payment that hasn't been applied yet and is used to construct a
 * PaymentWrapper for an order.
 */
public interface PendingPayment extends Parcelable {
  /**
   * Apply the pending payment to the order and return the list of updated line items (could be null
   * or empty) that can then be used to calculate the tax for this payment.
   */
  public List<LineItem> update(Order order, Payment payment);

  /**
   * Amount and tax this payment applies to the given order. The getPayment forms build the
   * wrapper, the second also carrying card details.
   */
  public long getAmount(Order o);
  public long getTaxAmount(Order o);
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper m);
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper m, PaymentCardWrapper card);
}
