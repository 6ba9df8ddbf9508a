/*
 * Records a cash payment for an order on a background thread and reports the result through a
 * Callback. doInBackground refetches the order and checks its remaining balance against the
 * expected amount. It then builds a payment with the cash tender, queues it as a pay request and
 * logs a cash event. Finally it converts the payment to the v3 form and adds it to the order
 * through the order connector. onSafePostExecute then calls onSuccess or onFailure with the order
 * and payment held in the fields.
 */
package com.calvotro.register;

import android.content.Context;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.PaymentRecordWrapper;
import com.calvotro.common.base.PaymentWrapper;
import com.calvotro.common.message.CashEvent;
import com.calvotro.common.message.PayRequest;
import com.calvotro.common.orders.OrderManager;
import com.calvotro.common.util.TenderUtils;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.ObjectConverter;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.SimplePendingPayment;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.order.PayType;
import com.calvotro.sdk.v3.payments.Payment;

public class CashPaymentTask extends ConnectorSafeAsyncTask<Void, Void, Boolean> {
  public interface Callback {
    void onSuccess(final Order order, final Payment payment);
    void onFailure(final Order order, final Payment payment);
  }

  private Context mContext;
  private Order mOrder;
  private Payment mPayment;
  /**
   * The balance the caller expects is still owed. The task fails when the refetched order's amount
   * left to pay differs from it.
   */
  private long mVerifyAmount;
  /**
   * Copied into the payment's cashTendered. This is separate from the payment amount that
   * SimplePendingPayment works out.
   */
  private long mAmount;
  private Callback mCallback;

  public CashPaymentTask(Context context, Order order, long amount, long verifyAmount, Callback callback) {
    super(context);
    mContext = context;
    mOrder = order;
    mVerifyAmount = verifyAmount;
    mAmount = amount;
    mCallback = callback;
  }

  @Override
  protected Boolean doInBackground(Void... args) {
    // The activity supplies the employee, the tender data and the order connector. Any other
    // Context fails here, before anything is sent.
    if (!(mContext instanceof CommonActivity)) {
      return false;
    }

    CommonActivity commonActivity = (CommonActivity) mContext;
    Clover clover = commonActivity.getClover();
    Employee employee = commonActivity.getEmployee();
    OrderConnector orderConnector = (OrderConnector) commonActivity.getConnector("order");

    MerchantTenderWrapper cashTender = TenderUtils.getMerchantTenderOfKeyType(clover, "com.calvotro.tender.cash");
    if (employee == null || cashTender == null) {
      return false;
    }

    // If this fetch throws, the task fails before any payment is recorded.
    Order order = null;
    try {
      order = orderConnector.getOrder(mOrder.getId());
    } catch (RemoteException | ClientException | ServiceException | BindingException e) {
      ALog.i(this, e, "Failed to get order.");
      return false;
    }

    // Guards against a stale order: with mVerifyAmount at 1500 and 1000 left to pay, the task
    // returns false. When the fetch returns null, the check is skipped and mOrder is used below.
    if (order != null && OrderUtils.getAmountLeftToPay(order) != mVerifyAmount) {
      return false;
    }

    SimplePendingPayment pendingPayment = new SimplePendingPayment();
    PaymentWrapper payment = pendingPayment.getPayment(order != null ? order : mOrder, cashTender);

    com.calvotro.core.api.payments.Payment paymentV1 = payment.getPayment();
    paymentV1.cashTendered = mAmount;

    PayRequest request = PayRequest.createRequest(mOrder.getId(), paymentV1);
    // The pay request is queued and the cash event logged before the connector calls below. A
    // failure there returns false without undoing either one.
    OrderManager.queuePay(mContext, request);

    CashManagementHelper.addCashEvent(mContext,clover, CashEvent.EventType.TRANSACTION,
      paymentV1.amount, "Order ID: " + mOrder.getId() + "\nPayment ID: " + paymentV1.id, commonActivity.getEmployee());

    // need to convert to v3 order payments
    final String orderId = mOrder.getId();
    PaymentRecordWrapper
      paymentV2 = PaymentRecordWrapper.newInstance(payment, employee);
    paymentV2.setState(com.calvotro.core.api.payments.Payment.State.PAID);
    // mPayment stays null if any earlier step returned false, so onFailure may receive a null
    // payment.
    mPayment = ObjectConverter.getV3PaymentFromV2(orderId, paymentV2);

    mOrder.setPayType(PayType.FULL);
    try {
      // Pay type FULL is sent to the server only when the local order reports unsaved changes.
      if (mOrder.containsChanges()) {
        orderConnector.updateOrder(mOrder);
      }

      // The returned order replaces mOrder, so the callback sees the order with this payment
      // added. The cash drawer opens only after this call succeeds, and only on
      // PointOfSaleActivity.
      mOrder = orderConnector.addPayment2(orderId, mPayment, null);
      if (mContext instanceof PointOfSaleActivity) {
        ((PointOfSaleActivity) mContext).openCashDrawer();
      }
    } catch (RemoteException | ClientException | ServiceException | BindingException e) {
      ALog.i(this, e, String.format("payment failed on order: %s", mOrder.getId()));
      return false;
    }

    return true;
  }

  @Override
  protected void onSafePostExecute(Boolean success) {
    // mCallback is called without a null check, so the constructor must be given a callback.
    if(success) {
      mCallback.onSuccess(mOrder, mPayment);
    } else {
      mCallback.onFailure(mOrder, mPayment);
    }
  }
}
