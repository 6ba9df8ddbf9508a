/*
 * Opens a web receipt for a payment, refund, credit or order in a WebView with JavaScript enabled.
 * The static helpers put the receipt type and id into the launch intent, and onCreate reads them
 * back. Once setup completes, the type picks which WebReceiptUrl path is built from the account's
 * base web URL, and that URL is loaded.
 */
package com.calvotro.register.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.calvotro.common.appcompat.CommonNavigationActivity;
import com.calvotro.common.views.ProtectedWebViewClient;
import com.calvotro.common2.receipt.WebReceiptUrl;
import com.calvotro.register.R;

public class WebReceiptActivity extends CommonNavigationActivity {

  private enum Type {
    ORDER, PAYMENT, REFUND, CREDIT
  }

  private Type type;
  private String id;

  private WebView webView;
  
  public static void showPayment(Context context, String paymentId) {
    show(context, Type.PAYMENT, paymentId);
  }

  public static void showRefund(Context context, String refundId) {
    show(context, Type.REFUND, refundId);
  }

  public static void showCredit(Context context, String creditId) {
    show(context, Type.CREDIT, creditId);
  }


  private static void show(Context context, Type type, String id) {
    Intent intent = new Intent(context, WebReceiptActivity.class);
    // NEW_TASK lets callers start this activity from a Context that is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The enum is passed as a Serializable extra and read back with getSerializableExtra.
    intent.putExtra("type", type);
    intent.putExtra("id", id);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle instance) {
    super.onCreate(instance);
    setContentView(R.layout.activity_webreceipt);
    webView = (WebView) findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    this.setTitle(getString(R.string.web_receipt_title));
    type = (Type) getIntent().getSerializableExtra("type");
    id = getIntent().getStringExtra("id");
  }

  @Override
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }

  @Override
  protected boolean onSetupComplete() {
    // If the parent setup reports failure, no receipt is loaded.
    if (!super.onSetupComplete()) {
      return false;
    }
    String baseUrl = getClover().getBaseWebUrl();

    WebReceiptUrl receiptUrl = new WebReceiptUrl(this, baseUrl);
    String url = null;
    switch (type) {
      case PAYMENT:
        url = receiptUrl.getPayment(id);
        break;
      case REFUND:
        url = receiptUrl.getRefund(id);
        break;
      case CREDIT:
        url = receiptUrl.getCredit(id);
        break;
      // Any type other than the three above, ORDER included, loads the order receipt.
      case ORDER: // fall-through
      default:
        url = receiptUrl.getOrder(id);
        break;
    }
    // The client is given the receipt URL before loading, so it is already in place for the first
    // navigation.
    webView.setWebViewClient(new ProtectedWebViewClient(this, url));
    webView.loadUrl(url);
    return true;
  }

}
