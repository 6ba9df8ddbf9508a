/*
 * Exercises the receipt activity on orders built in the installed engine. The orders carry one
 * card payment with a device signature in the cache or a paper signature, or two payments. Each
 * test launches the screen with intent extras, taps its buttons and checks what reaches the
 * engine: print jobs in the printed-jobs list, queued tasks in the tasks table, and the order's
 * payments. Work finishes asynchronously, so await polls, settling Host between checks. paidOrder
 * sets the orderId and payment fields that launch and the assertions read.
 */
package com.calvotro.common2.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.common2.R;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.SignatureView2;
import com.calvotro.common2.signature.SignatureCache;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The receipt screen the payment app starts with the order and its payment. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by paidOrder and read by launch and showsSeveralPayments to name the order in the intent.
   */
  private String orderId;
  /**
   * The payment as the engine returned it, with its assigned id, used to match print jobs, tasks
   * and voided results.
   */
  private Payment payment;

  /** Amounts and signature shown; the customer copy prints; an email receipt with the marketing box is queued; Done. */
  @Test
  public void showsThePaymentPrintsAndEmailsTheReceipt() {
    PrintReceiptActivity screen = launch(paidOrder(false), false);

    // $3.78 is the 378-cent payment; with a single full payment the remaining-amount row stays
    // hidden.
    assertEquals("Sale: $3.78", text(screen, R.id.paid_amount));
    assertEquals(View.GONE, screen.findViewById(R.id.remaining_amount_container).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.signature_section).getVisibility());
    // The signature shown is the one cached under the payment id in paidOrder.
    assertFalse(((SignatureView2) screen.findViewById(R.id.payment_signature)).getSignature().isEmpty());

    screen.findViewById(R.id.print_receipt_top).performClick();
    await("the receipt", () -> !EngineServices.printedJobs().isEmpty());
    StaticPaymentPrintJob printed = (StaticPaymentPrintJob) EngineServices.printedJobs().get(0);
    assertEquals(payment.getId(), printed.payment.getId());
    // On a normal receipt the top button prints only the customer copy.
    assertEquals(PrintJob.FLAG_CUSTOMER, printed.flags);

    Host.tap(screen, "Email Receipt");
    CheckBox marketing = screen.findViewById(R.id.marketingCheckbox);
    assertEquals("Receive offers from Sample Store", marketing.getText().toString());
    // Done stays disabled until an address is typed.
    assertFalse("Done waits for an address", screen.findViewById(R.id.done_button).isEnabled());
    ((EditText) screen.findViewById(R.id.input_field)).setText("jane@example.com");
    marketing.setChecked(true);
    Host.tap(screen, "Done");
    // Sending queues a task, and its post data is checked as JSON text.
    await("the receipt task", () -> postData("/cos/v1/send_receipt") != null);
    String sent = postData("/cos/v1/send_receipt");
    assertTrue(sent, sent.contains("\"email\":\"jane@example.com\"") && sent.contains("\"marketingAllowed\":true")
        && sent.contains("\"paymentId\":\"" + payment.getId() + "\""));

    // A second Done, after the email went out, closes the screen with RESULT_OK.
    Host.tap(screen, "Done");
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  /** Void asks first, then voids the payment through the order service and hands the voided payment back. */
  @Test
  public void voidsThePayment() {
    PrintReceiptActivity screen = launch(paidOrder(false), false);

    Host.tap(screen, "Void Payment");
    // The confirmation is the latest dialog shown, and accepting it starts the void.
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The void runs in the background, and its result code marks completion.
    await("the void", () -> shadowOf(screen).getResultCode() == PrintReceiptActivity.RESULT_VOID_PAYMENT);

    // The void leaves the order with no payments.
    assertFalse(EngineServices.orders().order(orderId).isNotEmptyPayments());
    List<Payment> voided = shadowOf(screen).getResultIntent().getParcelableArrayListExtra("clover.intent.extra.VOIDED_PAYMENTS");
    assertEquals(payment.getId(), voided.get(0).getId());
    // The screen stays open in the voided state, with its print button relabelled.
    assertEquals("Voided: $3.78", text(screen, R.id.remaining_amount));
    assertEquals("Print Void Receipt", text(screen, R.id.print_receipt_top));
  }

  /** A reissue for a signature taken on paper offers a merchant and a customer copy. */
  @Test
  public void reissuePrintsMerchantAndCustomerCopies() {
    PrintReceiptActivity screen = launch(paidOrder(true), true);

    assertEquals("Print Merchant Copy", text(screen, R.id.print_receipt_top));
    // The bottom button is enabled later than the top one, so the test waits before pressing both.
    await("the print buttons", () -> screen.findViewById(R.id.print_receipt_bottom).isEnabled());
    screen.findViewById(R.id.print_receipt_top).performClick();
    screen.findViewById(R.id.print_receipt_bottom).performClick();
    await("both copies", () -> EngineServices.printedJobs().size() == 2);

    List<PrintJob> jobs = EngineServices.printedJobs();
    // Jobs arrive in press order: the top button gives the merchant copy, the bottom one the
    // customer copy.
    assertEquals(PrintJob.FLAG_MERCHANT, jobs.get(0).flags);
    assertEquals(PrintJob.FLAG_CUSTOMER, jobs.get(1).flags);
  }

  /** Several payments get the multi-payment layout: their sum is shown and back closes the screen. */
  @Test
  public void showsSeveralPayments() {
    paidOrder(false);
    // Adds a second 100-cent payment with no card, so the sum shown is 378 + 100 = 478 cents.
    Order order = EngineServices.orders().addPayment2(orderId, new Payment().setAmount(100L), null, new ResultStatus());
    // Both payments are passed as a list extra rather than as the single payment extra.
    Intent intent = new Intent().setClass(app, PrintReceiptActivity.class)
        .putExtra("clover.intent.extra.ORDER_ID", orderId)
        .putParcelableArrayListExtra("clover.intent.extra.PAYMENTS", new ArrayList<Payment>(order.getPayments()));
    PrintReceiptActivity screen = Host.launch(PrintReceiptActivity.class, intent);

    assertEquals("Sale: $4.78", text(screen, R.id.paid_amount));
    // the card payment's row, reused for the payment without a card, shows no card
    ListView list = screen.findViewById(R.id.payments_list);
    // Row 1 is built by reusing row 0's view as convertView, so the card payment's header and
    // description must be cleared for the payment without a card.
    View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
    assertEquals("", ((TextView) row.findViewById(R.id.payment_description)).getText().toString());
    assertEquals("", ((TextView) row.findViewById(R.id.payment_header)).getText().toString());
    screen.onBackPressed();
    assertTrue(screen.isFinishing());
  }

  // ---- helpers

  /**
   * An order of fries paid by a Visa card whose cardholder signed (on paper, or on the device, kept
   * in the signature cache), as the payment app leaves it; merchant marketing on.
   */
  private Payment paidOrder(boolean onPaper) {
    EngineInstaller.install(app);
    Bundle props = new Bundle();
    props.putBoolean("marketingEnabled", true);
    // Marketing is on for every test, and on-paper signatures follow the argument.
    props.putBoolean("onPaperTipSignatures", onPaper);
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, props);

    ResultStatus status = new ResultStatus();
    orderId = EngineServices.orders().createOrder(new Order(), status).getId();
    EngineServices.orders().addFixedPriceLineItem(orderId, EngineDatabase.ITEM_FRIES, null, null, status);
    CardTransaction card = new CardTransaction().setCardType(CardType.VISA).setLast4("1111")
        .setExtra(Collections.singletonMap("cvmResult", "SIGNATURE"));
    Order paid = EngineServices.orders().addPayment2(orderId, new Payment().setAmount(378L).setCardTransaction(card), null, status);
    // Keeps the payment the engine returned, with its assigned id, not the one built above.
    payment = paid.getPayments().get(0);

    Signature2 signature = new Signature2();
    signature.startStroke(10, 10);
    signature.addToStroke(40, 30);
    // The cache is keyed by that engine-assigned payment id.
    SignatureCache.getInstance(app).put(payment.getId(), signature);
    return payment;
  }

  private PrintReceiptActivity launch(Payment paid, boolean receiptOnly) {
    Intent intent = new Intent().setClass(app, PrintReceiptActivity.class)
        .putExtra("clover.intent.extra.ORDER_ID", orderId)
        .putExtra("clover.intent.extra.PAYMENT", paid)
        .putExtra("clover.intent.extra.PRINT_RECEIPT_ONLY", receiptOnly);
    return Host.launch(PrintReceiptActivity.class, intent);
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The post data of the queued task for this uri, null while there is none. */
  private static String postData(String uri) {
    try (Cursor c = Engine.db().rawQuery("SELECT post_data FROM tasks WHERE uri=?", new String[] {uri})) {
      // Only the first task with this uri is read; the result is null until one is queued.
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  private static void await(String what, BooleanSupplier condition) {
    // Up to 100 settles, checking before each one, then fails with what as the message.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Host.settle();
    }
    assertTrue(what, condition.getAsBoolean());
  }
}
