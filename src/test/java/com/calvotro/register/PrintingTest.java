/*
 * Robolectric tests of register printing: order tickets fired to printers on Save, the bill print
 * screen, and the reprint screen for a paid order. Jobs are read back from
 * EngineServices.printedJobs() in the order they were queued, and printerOf maps a job to its
 * printer. Register tests go through start(), which stores the merchant's receipt properties
 * before Dine In is tapped. paidOrder builds a paid, refunded and credited order directly through
 * OrderService without the UI. The two tickets() overloads turn actual and expected tickets into
 * sets of "printer:[line ids]" strings, so the order the tickets were queued in does not matter.
 */
package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.engine.services.OrderService;
import com.calvotro.register.activities.BillOrderPrintActivity;
import com.calvotro.register.activities.LineItemPrintActivity;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.register.activities.PrintReceiptsActivity;
import com.calvotro.register.activities.SMSorEmailReceiptActivity;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticBillPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticGiftReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Fire to the kitchen, the bill print screen, reprinting receipts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrintingTest {

  /**
   * With a bar printer beside the kitchen one, Save fires each tagged item to its printer;
   * the untagged Water is then printed by hand, and Coffee reprinted on its tagged printer.
   */
  @Test
  public void firesItemsToTheirOrderPrintersAndPrintsTheRestByHand() throws Exception {
    // Fire on save sends tickets when the order is saved; printing by hand opens the print screen
    // for lines no printer took.
    PointOfSaleActivity register = start("{\"fireOrderReceiptOnSave\":true,\"printManuallyIfItemNotPrinted\":true}");
    // A second printer row, put in the ORDER category and tied to the bar tag so tagged items go
    // to it.
    ContentValues bar = new ContentValues();
    bar.put("uuid", "PRN-BAR");
    bar.put("name", "Bar Printer");
    Engine.db().insert("printer", null, bar);
    Engine.db().execSQL("INSERT INTO printer_category (printer_uuid, category) VALUES (?, ?)", new Object[] {"PRN-BAR", "ORDER"});
    // printer_uid is the column name as the table has it.
    Engine.db().execSQL("INSERT INTO printer_tag (tag_uuid, printer_uid) VALUES (?, ?)", new Object[] {EngineDatabase.TAG_BAR, "PRN-BAR"});
    String orderId = register.getOrderId();
    // Each category tap is followed by an item from it.
    addItems(register, "Food", "Fries", "Drinks", "Coffee", "Drinks", "Water");
    String fries = line(orderId, "Fries").getId();
    String coffee = line(orderId, "Coffee").getId();
    String water = line(orderId, "Water").getId();

    Host.tap(register, "Save");
    List<PrintJob> jobs = EngineServices.printedJobs();
    // Coffee goes to the bar printer and fries to the kitchen one; untagged water gets no ticket.
    // Both are compared as sets.
    assertEquals(tickets("PRN-BAR", coffee, EngineDatabase.PRINTER_KITCHEN, fries), tickets(orderId, jobs));
    // Save also moves the register on to a new order.
    assertTrue(register.getOrderId() != null && !orderId.equals(register.getOrderId()));

    // The manual print screen opens because water was not printed.
    Intent manual = shadowOf(register).getNextStartedActivity();
    assertEquals(LineItemPrintActivity.class.getName(), manual.getComponent().getClassName());
    assertEquals(orderId, manual.getStringExtra("com.calvotro.intent.extra.ORDER_ID"));
    LineItemPrintActivity print = Host.launch(LineItemPrintActivity.class, manual);
    List<String> texts = Host.visibleTexts(print);
    // Texts before the "Printed" header are unprinted lines, and texts after it are lines already
    // printed.
    int printed = texts.indexOf("Printed");
    assertTrue(texts.toString(), texts.subList(0, printed).contains("Water") && texts.subList(printed, texts.size()).contains("Coffee"));
    // Print stays disabled until a line and printer are chosen.
    assertFalse(print.findViewById(R.id.printButton).isEnabled());
    Host.tap(print, "Kitchen Printer"); // the choice in Water's row, which comes first
    Host.tap(print, "Coffee");
    Host.tap(print, "Print");

    jobs = EngineServices.printedJobs();
    // Two tickets from Save plus two from this screen.
    assertEquals(4, jobs.size());
    // subList(2, 4) holds only the jobs from the manual print.
    assertEquals(tickets("PRN-BAR", coffee, EngineDatabase.PRINTER_KITCHEN, water), tickets(orderId, jobs.subList(2, 4)));
    assertTrue(print.isFinishing());
    // After both prints every line is marked printed.
    for (String name : new String[] {"Fries", "Coffee", "Water"}) {
      assertTrue(name, line(orderId, name).getPrinted());
    }
  }

  /** The order header's print opens the bill screen: bill, guest bills per bin, order print. */
  @Test
  public void billScreenPrintsBillAndGuestBillsAndOpensOrderPrinting() throws Exception {
    // Manual order printing means Save fires nothing, so only the bill screen prints here.
    PointOfSaleActivity register = start("{\"printOrderReceiptManually\":true}");
    String orderId = register.getOrderId();
    addItems(register, "Food", "Fries", "Drinks", "Water");
    LineItem fries = line(orderId, "Fries");
    LineItem water = line(orderId, "Water");
    register.findViewById(R.id.orderHeaderPrint).performClick();
    Intent intent = shadowOf(register).getNextStartedActivity();
    assertEquals("com.calvotro.intent.action.START_BILL_ORDER_PRINT", intent.getAction());
    // The implicit intent resolves to BillOrderPrintActivity through the manifest.
    assertEquals(BillOrderPrintActivity.class.getName(),
        register.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

    BillOrderPrintActivity screen = Host.launch(BillOrderPrintActivity.class, intent);
    // Guest bills are not offered while no line has a bin name.
    assertFalse(Host.visibleTexts(screen).contains("Print Guest Bills"));
    assertTrue(screen.findViewById(R.id.billOrderPrintBillButton).isEnabled());
    assertTrue(screen.findViewById(R.id.billOrderPrintOrderButton).isEnabled());
    Host.tap(screen, "Print Bill");
    StaticBillPrintJob bill = (StaticBillPrintJob) EngineServices.printedJobs().get(0);
    assertEquals(orderId, bill.order.getId());
    // With no bins the one bill has a null bin and both line ids in line order, so the text is
    // "null:[fries, water]".
    assertEquals(null + ":" + Arrays.asList(fries.getId(), water.getId()), bill.binName + ":" + bill.itemIds);
    // A plain bill: no flags, lines not marked printed, no printer chosen.
    assertTrue(bill.flags == 0 && !bill.markPrinted && EngineServices.printerOf(bill) == null);
    assertTrue(screen.isFinishing());

    // seats given to the lines: one guest bill each
    EngineServices.orders().updateLineItems(orderId, Arrays.asList(fries.setBinName("Seat 1"), water.setBinName("Seat 2")),
        new ResultStatus());
    // Relaunched with the same intent so the screen reads the seats just stored.
    screen = Host.launch(BillOrderPrintActivity.class, intent);
    Host.tap(screen, "Print Guest Bills");
    List<PrintJob> jobs = EngineServices.printedJobs();
    // The earlier bill plus one guest bill per seat.
    assertEquals(3, jobs.size());
    HashSet<String> guestBills = new HashSet<String>();
    // Compared as a set because the order of the guest bills is not checked.
    for (PrintJob job : jobs.subList(1, 3)) {
      guestBills.add(((StaticBillPrintJob) job).binName + ":" + ((StaticBillPrintJob) job).itemIds);
    }
    assertEquals(new HashSet<String>(Arrays.asList("Seat 1:[" + fries.getId() + "]", "Seat 2:[" + water.getId() + "]")),
        guestBills);

    // A third launch, since each button finishes the screen.
    screen = Host.launch(BillOrderPrintActivity.class, intent);
    Host.tap(screen, "Print Order Receipt");
    Intent manual = shadowOf(screen).getNextStartedActivity();
    assertEquals(LineItemPrintActivity.class.getName(), manual.getComponent().getClassName());
    // The category extra sets the manual screen to order printing.
    assertEquals(Category.ORDER, manual.getParcelableExtra("category"));
    assertEquals(orderId, manual.getStringExtra("com.calvotro.intent.extra.ORDER_ID"));
    assertTrue(screen.isFinishing());
  }

  /** Reprints of a paid order with a refund and a manual refund (credit). */
  @Test
  public void reprintsBillGiftOrderPaymentRefundAndCreditReceipts() throws Exception {
    // paidOrder returns {order, payment, refund, credit}; the refund id is not used here.
    String[] ids = paidOrder();
    String orderId = ids[0], paymentId = ids[1], creditId = ids[3];
    Application app = RuntimeEnvironment.getApplication();
    // The activity is exported so the orders app can open it.
    assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, PrintReceiptsActivity.class), 0).exported);

    // Each print opens a fresh screen, taps one button and checks that the screen finishes.
    print(orderId, "Print Bill");
    print(orderId, "Print Gift Receipt");
    print(orderId, "Print Order Receipt");
    print(orderId, "Print Payment Receipt");
    print(orderId, "Print Refund Receipt");
    print(orderId, "Print Manual Refund Receipt");
    List<PrintJob> jobs = EngineServices.printedJobs();
    assertEquals(6, jobs.size());
    // The bill covers both lines, Fries and Water.
    assertEquals(2, ((StaticBillPrintJob) jobs.get(0)).itemIds.size());
    assertEquals(StaticGiftReceiptPrintJob.class, jobs.get(1).getClass());
    // The gift receipt is queued with flags 2.
    assertEquals(2, jobs.get(1).flags);
    StaticOrderPrintJob order = (StaticOrderPrintJob) jobs.get(2);
    assertEquals(StaticOrderPrintJob.class, order.getClass());
    // The order receipt marks lines printed and covers the whole order, with no item id list.
    assertTrue(order.markPrinted && order.itemIds == null);
    assertEquals(paymentId, ((StaticPaymentPrintJob) jobs.get(3)).paymentId);
    assertEquals(0, jobs.get(3).flags);
    assertEquals(paymentId, ((StaticPaymentPrintJob) jobs.get(4)).paymentId);
    // The refund receipt is a payment job for the same payment, told apart only by FLAG_REFUND.
    assertEquals(PrintJob.FLAG_REFUND, jobs.get(4).flags);
    assertEquals(creditId, ((StaticCreditPrintJob) jobs.get(5)).creditId);
    // The cast holds for all six jobs, so each job type here extends StaticOrderPrintJob and
    // carries the order.
    for (PrintJob job : jobs) {
      assertEquals(orderId, ((StaticOrderPrintJob) job).order.getId());
    }

    PrintReceiptsActivity screen = open(orderId);
    // Emailing opens the SMS or email screen for the credit instead of printing.
    Host.tap(screen, "Email Manual Refund Receipt");
    Intent email = shadowOf(screen).getNextStartedActivity();
    assertEquals(SMSorEmailReceiptActivity.class.getName(), email.getComponent().getClassName());
    assertEquals(creditId, email.getStringExtra("com.calvotro.intent.extra.CREDIT_ID"));
    assertTrue(email.getBooleanExtra("com.calvotro.intent.extra.SMS_EMAIL_IS_EMAIL", false));
  }

  // ---- helpers

  /** Starts the register, gives the merchant the receipt properties and picks the order type. */
  private static PointOfSaleActivity start(String receiptProperties) throws Exception {
    // Host.start gives the launched activity, cast here to the register.
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Bundle properties = new Bundle();
    properties.putString("receiptProperties", receiptProperties);
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, properties);
    // Up to 50 settles wait for the order-type choices; the tap below fails if they never appear.
    for (int i = 0; i < 50 && !Host.visibleTexts(register).contains("Dine In"); i++) {
      Host.settle(); // the setup may still be on its way
    }
    Host.tap(register, "Dine In");
    return register;
  }

  private static void addItems(Activity register, String... texts) {
    // Taps the texts in the given order.
    for (String text : texts) {
      Host.tap(register, text);
    }
  }

  private static LineItem line(String orderId, String name) {
    // The first line with the name wins; later lines with the same name are ignored.
    for (LineItem li : EngineServices.orders().order(orderId).getLineItems()) {
      if (name.equals(li.getName())) {
        return li;
      }
    }
    throw new AssertionError("no line " + name);
  }

  /** "printer:[line ids]" of each order ticket (marking printed, no flags) of the order. */
  private static HashSet<String> tickets(String orderId, List<PrintJob> jobs) {
    HashSet<String> tickets = new HashSet<String>();
    for (PrintJob job : jobs) {
      StaticOrderPrintJob ticket = (StaticOrderPrintJob) job;
      // The exact-class check rejects subclasses, so a bill or payment job here fails.
      assertEquals(StaticOrderPrintJob.class, ticket.getClass());
      assertEquals(orderId, ticket.order.getId());
      assertTrue(ticket.markPrinted);
      assertEquals(0, ticket.flags);
      // itemIds prints as "[a, b]", matching the bracketed form that the other overload builds.
      tickets.add(EngineServices.printerOf(ticket).getUniqueId() + ":" + ticket.itemIds);
    }
    return tickets;
  }

  /** The tickets expected: printer and line id pairs, one line each. */
  private static HashSet<String> tickets(String... printerAndLine) {
    HashSet<String> tickets = new HashSet<String>();
    // The arguments are read in pairs, printer then line id; an odd count throws on the missing
    // id.
    for (int i = 0; i < printerAndLine.length; i += 2) {
      tickets.add(printerAndLine[i] + ":[" + printerAndLine[i + 1] + "]");
    }
    return tickets;
  }

  /** An order of Fries and Water paid in cash, Water refunded, and a manual refund: {order, payment, refund, credit}. */
  static String[] paidOrder() {
    // Installs the engine itself, so callers need no setup first.
    EngineInstaller.install(RuntimeEnvironment.getApplication());
    OrderService orders = EngineServices.orders();
    ResultStatus status = new ResultStatus();
    String orderId = orders.createOrder(new Order(), status).getId();
    orders.addFixedPriceLineItem(orderId, EngineDatabase.ITEM_FRIES, null, null, status);
    LineItem water = orders.addFixedPriceLineItem(orderId, EngineDatabase.ITEM_WATER, null, null, status);
    Tender cash = new Tender().setLabelKey(MerchantTender.CASH).setLabel("Cash");
    // The payment is for the order total, read back after both lines were added.
    Order paid = orders.addPayment2(orderId, new Payment().setAmount(orders.order(orderId).getTotal()).setTender(cash), null, status);
    String paymentId = paid.getPayments().get(0).getId();
    // 150 cents is refunded against the payment for the water line, recorded offline.
    String refundId = orders.addRefundOffline(orderId, new Refund().setPayment(new Reference().setId(paymentId))
        .setAmount(150L).setLineItems(Arrays.asList(new Reference().setId(water.getId()))), status).getId();
    Order withCredit = orders.order(orderId);
    // The credit is set on a fresh copy of the order and then saved with updateOrder.
    withCredit.setCredits(Arrays.asList(new Credit().setId("CREDIT-1").setAmount(500L).setTender(cash)));
    orders.updateOrder(withCredit, status);
    return new String[] {orderId, paymentId, refundId, "CREDIT-1"};
  }

  /** Opens the reprint screen for the order, as the orders app does. */
  private static PrintReceiptsActivity open(String orderId) {
    // An explicit intent with only the order id.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintReceiptsActivity.class)
        .putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    return Host.launch(PrintReceiptsActivity.class, intent);
  }

  private static void print(String orderId, String button) {
    PrintReceiptsActivity screen = open(orderId);
    Host.tap(screen, button);
    // The screen finishes after each print button.
    assertTrue(button, screen.isFinishing());
  }
}
