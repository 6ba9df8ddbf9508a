package com.calvotro.common2.receipt;

import android.content.Context;
import android.net.Uri;

/**
 * Addresses of the web receipts for an order, payment, refund or credit, below the merchant's web
 * base URL, e.g. https://web.example/r/ORDERID for an order and /p/, /rf/, /c/ for the others.
 */
public class WebReceiptUrl {

  private final String baseUrl;

  public WebReceiptUrl(Context context, String baseUrl) {
    // The base may or may not end with a slash.
    this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
  }

  public String getOrder(String orderId) {
    return build("r", orderId);
  }

  public String getPayment(String paymentId) {
    return build("p", paymentId);
  }

  public String getRefund(String refundId) {
    return build("rf", refundId);
  }

  public String getCredit(String creditId) {
    return build("c", creditId);
  }

  private String build(String kind, String id) {
    return baseUrl + "/" + kind + "/" + Uri.encode(id == null ? "" : id);
  }
}
