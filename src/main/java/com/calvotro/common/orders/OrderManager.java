/*
 * Queues payment and receipt-sending requests as asynchronous POSTs to fixed paths through
 * TaskQueueHelper, passing each request's orderId alongside the request itself.
 */
package com.calvotro.common.orders;

import android.content.Context;

import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.PayRequest;
import com.calvotro.common.message.SendReceipt;

public class OrderManager {

  public static void queuePay(Context context, PayRequest request) {
    TaskQueueHelper.addPostAsync(context, "/cos/v1/pay", request, 1, request.orderId);
  }

  public static void queueSendReceipt(Context context, SendReceipt.SendReceiptRequest request) {
    TaskQueueHelper.addPostAsync(context, "/cos/v1/send_receipt", request, 1, request.orderId);
  }

}
