package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvotro.engine.Engine;
import com.calvotro.engine.Host;
import com.calvotro.register.activities.PrintReceiptsActivity;
import com.calvotro.register.activities.SMSorEmailReceiptActivity;
import com.calvotro.register.activities.WebReceiptActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Receipts sent by email or SMS, and shown on the web, from the reprint screen. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptDeliveryTest {

  /** A bad address is refused; a good one queues send_receipt with the order and payment. */
  @Test
  public void emailsAPaymentReceiptAndRefusesABadAddress() throws Exception {
    String[] ids = PrintingTest.paidOrder();
    SMSorEmailReceiptActivity email = Host.launch(SMSorEmailReceiptActivity.class,
        startedFrom(ids[0], "Email Payment Receipt", SMSorEmailReceiptActivity.class));
    EditText address = email.findViewById(R.id.enterEmailPhoneEdit);

    address.setText("pat@example");
    assertFalse(email.findViewById(R.id.enterEmailPhoneSend).isEnabled());
    address.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Host.settle();
    assertNull(ShadowToast.getTextOfLatestToast()); // Done does what the disabled Send does: nothing
    assertFalse(email.isFinishing());

    address.setText("pat@example.com");
    Host.tap(email, "Send");
    assertTrue(email.isFinishing());
    JSONObject request = sentReceipt();
    assertEquals(ids[0], request.getString("orderId"));
    assertEquals(ids[1], request.getString("paymentId"));
    assertEquals("pat@example.com", request.getString("email"));  // the one task: the refused address queued none
    assertTrue(request.isNull("refundId") && request.isNull("phone"));
  }

  /** Refund row: the SMS receipt request names the refund. */
  @Test
  public void textsARefundReceiptByItsRefundId() throws Exception {
    String[] ids = PrintingTest.paidOrder();
    SMSorEmailReceiptActivity sms = Host.launch(SMSorEmailReceiptActivity.class,
        startedFrom(ids[0], "Text Message Refund Receipt", SMSorEmailReceiptActivity.class));
    EditText phone = sms.findViewById(R.id.enterEmailPhoneEdit);
    phone.onEditorAction(EditorInfo.IME_ACTION_DONE); // no number yet: nothing is sent
    Host.settle();
    assertNull(ShadowToast.getTextOfLatestToast());
    phone.setText("4085550123");
    Host.tap(sms, "Send");
    JSONObject request = sentReceipt();
    assertEquals(ids[2], request.getString("refundId"));
    assertEquals("4085550123", request.getString("phone"));
  }

  /** The web receipt of a refund and of a payment, below the merchant's web base URL. */
  @Test
  public void loadsTheWebReceiptOfARefundAndAPayment() throws Exception {
    String[] ids = PrintingTest.paidOrder();
    WebReceiptActivity web = Host.launch(WebReceiptActivity.class,
        startedFrom(ids[0], "Web Refund Receipt", WebReceiptActivity.class));
    WebView view = web.findViewById(R.id.web_view);
    assertEquals("https://www.calvotro.com/rf/" + ids[2], shadowOf(view).getLastLoadedUrl());

    web = Host.launch(WebReceiptActivity.class, startedFrom(ids[0], "Web Payment Receipt", WebReceiptActivity.class));
    view = web.findViewById(R.id.web_view);
    assertEquals("https://www.calvotro.com/p/" + ids[1], shadowOf(view).getLastLoadedUrl());
  }

  // ---- helpers

  /** Opens the reprint screen for the order, taps button and returns the screen it starts. */
  private static Intent startedFrom(String orderId, String button, Class<? extends Activity> expected) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintReceiptsActivity.class)
        .putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    PrintReceiptsActivity screen = Host.launch(PrintReceiptsActivity.class, intent);
    Host.tap(screen, button);
    Intent started = shadowOf(screen).getNextStartedActivity();
    assertEquals(expected.getName(), started.getComponent().getClassName());
    return started;
  }

  /** The post data of the one send_receipt task, once the task queue has written it. */
  private static JSONObject sentReceipt() throws Exception {
    for (int i = 0; i < 100; i++) {
      try (Cursor c = Engine.db().query("tasks", new String[] {"post_data"}, "uri=?",
          new String[] {"/cos/v1/send_receipt"}, null, null, null)) {
        if (c.moveToFirst()) {
          assertEquals(1, c.getCount());
          return new JSONObject(c.getString(0));
        }
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no send_receipt task");
  }
}
