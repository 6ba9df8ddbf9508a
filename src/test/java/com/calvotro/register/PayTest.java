/*
 * Robolectric tests that drive the register's point-of-sale screen through card, cash and pre-auth
 * payment flows, checking the intents it starts, the broadcasts it sends and the engine rows and
 * jobs it records. Each test installs the engine and launches the register through launch(), which
 * stores the controller and activity in fields that every later helper reads, so launch must run
 * first. addFries() then builds a dine-in order to pay. Other apps' answers come back through
 * returnResult, which cycles the register's lifecycle around the result. Asynchronous work is
 * polled with await, which pumps Host.settle before asserting.
 */
package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvotro.common.authorizations.create.CreateAuthActivity;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common2.orders.v3.PendingPayment;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Pay, fast cash pay and pre-auth from the register, joined to the payment apps by intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PayTest {
  /**
   * Its shadow records the started services, broadcasts and popup windows that the helpers and
   * assertions read back.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by launch; returnResult drives its lifecycle, so it is null and unusable until launch has
   * run.
   */
  private ActivityController<PointOfSaleActivity> controller;
  /**
   * The activity taken from the controller after setup and a settle; the tap, dialog and intent
   * helpers all act on it.
   */
  private PointOfSaleActivity register;

  /** Pay sends the PAY intent and PRE_PAY; the order the pay app paid makes way for a new one. */
  @Test
  public void payButtonSendsThePayIntentAndThePaidOrderIsHandled() {
    // Only the default engine data is installed, with no fast pay or pre-auth settings, so Pay
    // follows the plain pay-app path.
    start();
    String orderId = addFries();

    Host.tap(register, "Pay");
    // nextForResult consumes started-for-result intents until the first one with the PAY action,
    // so any intent started before it is discarded.
    IntentForResult pay = nextForResult("com.calvotro.intent.action.PAY");
    assertEquals(orderId, pay.intent.getStringExtra("com.calvotro.intent.extra.ORDER_ID"));
    assertEquals("payment", pay.intent.getStringExtra("clover.intent.extra.TRANSACTION_TYPE"));
    assertTrue(pay.intent.getBooleanExtra("com.calvotro.intent.extra.OBEY_AUTO_LOGOUT", false));
    PendingPayment pending = pay.intent.getParcelableExtra("com.calvotro.intent.extra.PENDING_PAYMENT");
    // 378 cents is the $3.49 fries plus $0.29 tax; the pending payment works the amount out
    // against the stored order.
    assertEquals(378, pending.getAmount(order(orderId)));
    // broadcasts does not consume the recorded intents; get(0) takes the first PRE_PAY and throws
    // if none was sent.
    assertEquals(orderId, broadcasts("com.calvotro.intent.action.PRE_PAY").get(0).getStringExtra("com.calvotro.intent.extra.ORDER_ID"));

    // The pay app pays the order and hands back OK.
    Order paid = EngineServices.orders().addPayment2(orderId, new Payment().setAmount(378L), null, new ResultStatus());
    // The paid payment from the order is passed back, so the register sees the same payment that
    // the order service stored.
    returnResult(pay, Activity.RESULT_OK, new Intent().putExtra("clover.intent.extra.PAYMENT", paid.getPayments().get(0)));

    // Two orders mean the paid one plus the fresh order the register opened after it.
    await("a new order follows the paid one", () -> EngineServices.orders().allOrders().size() == 2);
    assertNotEquals(orderId, register.getOrderId());
    // The order-type choices show again because the new order has no type yet.
    assertTrue(Host.visibleTexts(register).toString(), Host.visibleTexts(register).containsAll(Arrays.asList("Dine In", "To Go")));
  }

  /** A card read opens the confirm dialog once per read; Pay sends the read card to the pay app. */
  @Test
  public void cardReadOpensTheConfirmDialogOnceAndPaysWithTheCard() {
    start();
    addFries();
    // startedService consumes the started-service queue while searching, so this check can be made
    // only once.
    assertTrue("the reader is started", startedService("com.calvotro.intent.action.CARDREADER_START"));

    // readCard stores a cardread row and then broadcasts; the register shows its confirm dialog
    // under the tag "dialog".
    ReadCardResult card = readCard();
    DialogFragment dialog = confirmDialog();
    assertEquals("Pay $3.78", ((TextView) dialog.getDialog().findViewById(R.id.pay)).getText().toString());
    // Pre-auth stays hidden because none of the pre-auth settings that startWithPreAuth writes are
    // present here.
    assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.pre_auth).getVisibility());
    dialog.getDialog().findViewById(R.id.cancel).performClick();
    Host.settle();
    // The settle lets the dismissal commit before the tag lookup.
    assertNull(register.getFragmentManager().findFragmentByTag("dialog"));

    // The same read, with the same uuid, is broadcast again without a new cardread row.
    deliver(card);
    assertNull("a read already handled is dropped", register.getFragmentManager().findFragmentByTag("dialog"));

    // A new read with a new random uuid and its own row, so it counts as a separate read and opens
    // the dialog again.
    ReadCardResult second = readCard();
    confirmDialog().getDialog().findViewById(R.id.pay).performClick();
    Host.settle();
    IntentForResult pay = nextForResult("com.calvotro.intent.action.PAY");
    // Matching the uuid shows that the second read was sent, not the first.
    assertEquals(second.uuid, ((ReadCardResult) pay.intent.getSerializableExtra("readCardResult")).uuid);
  }

  /**
   * The exact amount pays the order in cash through the order service, queues /cos/v1/pay,
   * logs the cash event, opens the drawer and sends the order to the pay app's receipt screen.
   */
  @Test
  public void exactCashPaysQueuesLogsAndOpensTheDrawer() {
    // The order here is install, setting, then launch, so FAST_PAY_ENABLED is already stored when
    // the register first builds its screen.
    EngineInstaller.install(app);
    setting("FAST_PAY_ENABLED", "true");
    launch();
    String orderId = addFries();

    // With fast pay on, the exact-amount button shows the order total: 349 + 29 = 378 cents.
    TextView exact = register.findViewById(R.id.amountExactButton);
    assertEquals("$3.78", exact.getText().toString());
    exact.performClick();
    // Polled because the payment is not yet on the order when the click returns.
    await("the cash payment", () -> order(orderId).isNotEmptyPayments());

    Payment payment = order(orderId).getPayments().get(0);
    assertEquals(378L, (long) payment.getAmount());
    assertEquals(378L, (long) payment.getCashTendered());
    assertEquals("com.calvotro.tender.cash", payment.getTender().getLabelKey());
    // Exactly one queued task for the pay URI keyed by this order id, with encrypt=0.
    await("the pay task", () -> rows("SELECT _id FROM tasks WHERE uri=? AND obj_key=? AND encrypt=0", "/cos/v1/pay", orderId) == 1);
    // The amount is bound as the string "378" because rawQuery takes only string arguments.
    await("the cash event", () -> rows("SELECT _id FROM cash_events WHERE type=? AND amount_change=?", "TRANSACTION", "378") == 1);
    await("the drawer opens", () -> EngineServices.cashDrawerOpens() == 1);

    // peek does not consume, so the polling keeps the intent for getNextStartedActivity below.
    await("the receipt screen", () -> shadowOf(register).peekNextStartedActivity() != null);
    Intent receipt = shadowOf(register).getNextStartedActivity();
    assertEquals("com.calvotro.intent.action.PAY", receipt.getAction());
    assertEquals(payment.getId(), receipt.getStringExtra("com.calvotro.intent.extra.PAYMENT_ID"));
    assertTrue(receipt.getBooleanExtra("com.calvotro.intent.extra.SKIP_TO_RECEIPT_SCREEN", false));
  }

  /** With auto print and no receipt screen a larger bill shows the change due, and one tap refunds. */
  @Test
  public void suggestedAmountShowsTheChangeAndOneTapRefunds() {
    EngineInstaller.install(app);
    setting("FAST_PAY_ENABLED", "true");
    // autoPrint and skipReceiptScreen make the register print right away and show its own change
    // popup instead of the receipt screen.
    Bundle props = new Bundle();
    props.putBoolean("autoPrint", true);
    props.putString("receiptProperties", "{\"skipReceiptScreen\":true}");
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, props);
    launch();
    String orderId = addFries();

    // For a $3.78 total the second suggested bill is $5.00.
    TextView five = register.findViewById(R.id.amountTwoButton);
    assertEquals("$5.00", five.getText().toString());
    five.performClick();
    await("the cash payment", () -> order(orderId).isNotEmptyPayments());
    // The tendered cash is stored as 500, the bill handed over, rather than the 378 total.
    assertEquals(500L, (long) order(orderId).getPayments().get(0).getCashTendered());

    await("the change due", () -> shadowOf(app).getLatestPopupWindow() != null);
    PopupWindow popup = shadowOf(app).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    // Change due is tendered minus total: 500 − 378 = 122 cents, shown as $1.22.
    assertEquals("$1.22", ((TextView) popup.getContentView().findViewById(R.id.fastPayChangedAmount)).getText().toString());
    // One tap on the popup's clickable area starts the refund of the whole payment.
    popup.getContentView().findViewById(R.id.fastPayClickable).performClick();
    TextView message = popup.getContentView().findViewById(R.id.refundSystemMessage);
    // The message view is read on each poll because its text changes when the refund completes.
    await("the refund", () -> "Refunded $3.78".equals(message.getText().toString()));

    assertEquals(378L, (long) order(orderId).getRefunds().get(0).getAmount());
    // Two opens: one for the cash payment and one for the refund.
    await("the drawer opens twice", () -> EngineServices.cashDrawerOpens() == 2);
    // Two print jobs: the auto-printed customer receipt and the refund receipt.
    await("customer and refund receipts", () -> EngineServices.printedJobs().size() == 2);
  }

  /** "Custom" sends the cash-tender intent; the amount handed back, even exact, pays the order. */
  @Test
  public void customTenderSendsTheCashTenderIntentAndPaysTheAmountHandedBack() {
    EngineInstaller.install(app);
    setting("FAST_PAY_ENABLED", "true");
    launch();
    String orderId = addFries();

    // Custom hands amount entry to another app, started for a result.
    register.findViewById(R.id.amountCustomButton).performClick();
    IntentForResult tender = nextForResult("clover.intent.action.PAY_CASH_TENDER");
    assertEquals(orderId, tender.intent.getStringExtra("com.calvotro.intent.extra.ORDER_ID"));

    // 378 equals the total, and the register still records it as a cash payment, not as a plain
    // cancel.
    returnResult(tender, Activity.RESULT_OK, new Intent().putExtra("clover.intent.extra.AMOUNT", 378L));
    await("the cash payment", () -> order(orderId).isNotEmptyPayments());
    assertEquals(378L, (long) order(orderId).getPayments().get(0).getCashTendered());
  }

  /**
   * Pre-auth from the card dialog sends the secure-payment intent; the returned payment lands on
   * the order as a pre-auth named by the cardholder, PreAuthFragment shows it, and Undo voids it.
   */
  @Test
  public void preAuthIsAddedNamedShownAndUndone() {
    // Pre-auth settings and a secure-payment resolver are in place, the register is launched and
    // fries are added.
    String orderId = startWithPreAuth();
    ReadCardResult card = readCard();
    IntentForResult create = confirmPreAuth();
    // Robolectric does not run started activities, so the auth screen is built here from the
    // register's explicit intent.
    ActivityController<CreateAuthActivity> auth = Robolectric.buildActivity(CreateAuthActivity.class, create.intent).setup();
    Host.settle();

    // The auth screen, not the register, starts the secure payment, so its own shadow is read.
    IntentForResult secure = shadowOf(auth.get()).getNextStartedActivityForResult();
    assertEquals("clover.intent.action.START_SECURE_PAYMENT", secure.intent.getAction());
    assertEquals("auth", secure.intent.getStringExtra("clover.intent.extra.TRANSACTION_TYPE"));
    assertEquals(orderId, secure.intent.getStringExtra("clover.intent.extra.ORDER_ID"));
    // 5000 cents comes from the REGISTER_AUTH_AMOUNT setting.
    assertEquals(5000L, secure.intent.getLongExtra("clover.intent.extra.AMOUNT", 0));
    assertEquals(EngineDatabase.EMPLOYEE_ADMIN, secure.intent.getStringExtra("clover.intent.extra.EMPLOYEE_ID"));
    assertEquals(card.uuid, ((ReadCardResult) secure.intent.getSerializableExtra("readCardResult")).uuid);

    // The payment the secure-payment app hands back: result AUTH, a card type, last four digits
    // and a cardholder name.
    Payment authorized = new Payment().setAmount(5000L).setResult(Result.AUTH)
        .setCardTransaction(new CardTransaction().setCardType(CardType.VISA).setLast4("1111").setCardholderName("JANE DOE"));
    // Delivered straight to the auth screen without the lifecycle cycling that returnResult does.
    shadowOf(auth.get()).receiveResult(secure.intent, Activity.RESULT_OK, new Intent().putExtra("clover.intent.extra.PAYMENT", authorized));
    await("the auth screen finishes", () -> auth.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
    Order order = order(orderId);
    assertEquals(1, order.getPreAuths().size());
    assertEquals(Result.AUTH, order.getPreAuths().get(0).getResult());
    assertEquals(5000L, (long) order.getPreAuths().get(0).getAmount());
    // The cardholder name from the payment becomes the order's note.
    assertEquals("JANE DOE", order.getNote());

    // The auth screen's own result intent is passed to the register as the answer to its create
    // request.
    returnResult(create, Activity.RESULT_OK, shadowOf(auth.get()).getResultIntent());
    List<String> texts = Host.visibleTexts(register);
    // The summary joins card type and last four; $50.00 is the 5000-cent pre-auth.
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pre-auth: VISA 1111", "$50.00")));
    Host.tap(register, "Undo");
    // Undo removes the pre-auth from the order rather than leaving it in place.
    await("the pre-auth is voided", () -> !order(orderId).isNotEmptyPreAuths());
  }

  /** A card without a name asks for the tab's name; skipping it, with no card name either, still ends in success. */
  @Test
  public void skippedTabNameWithNoCardNameStillSucceeds() {
    String orderId = startWithPreAuth();
    readCard();
    ActivityController<CreateAuthActivity> auth = Robolectric.buildActivity(CreateAuthActivity.class, confirmPreAuth().intent).setup();
    Host.settle();
    IntentForResult secure = shadowOf(auth.get()).getNextStartedActivityForResult();

    // An empty cardholder name makes the auth screen ask for a tab name before it finishes.
    Payment unnamed = new Payment().setAmount(5000L).setResult(Result.AUTH).setCardTransaction(new CardTransaction().setCardholderName(""));
    shadowOf(auth.get()).receiveResult(secure.intent, Activity.RESULT_OK, new Intent().putExtra("clover.intent.extra.PAYMENT", unnamed));
    await("the tab name dialog", () -> auth.get().getSupportFragmentManager().findFragmentByTag("enter_tab_name") != null);
    android.support.v4.app.DialogFragment name =
        (android.support.v4.app.DialogFragment) auth.get().getSupportFragmentManager().findFragmentByTag("enter_tab_name");
    ((android.support.v7.app.AlertDialog) name.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();

    await("the auth screen finishes", () -> auth.get().isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
    assertEquals(1, order(orderId).getPreAuths().size());
    // With no typed name and no card name, the note stays unset, yet the pre-auth is kept and the
    // result is OK.
    assertNull(order(orderId).getNote());
  }

  // ---- helpers

  /** Pre-auth on ($50.00, a gateway with tip adjust) and a secure-payment app installed; fries added. */
  private String startWithPreAuth() {
    EngineInstaller.install(app);
    setting("REGISTER_AUTH_ENABLED", "true");
    setting("FEATURE_FLAG_REGISTER_PREAUTH", "true");
    // Amount in cents: 5000 is $50.00.
    setting("REGISTER_AUTH_AMOUNT", "5000");
    Bundle props = new Bundle();
    // A gateway that supports tip adjust, given as merchant properties JSON.
    props.putString("merchantGateway", "{\"supportsTipAdjust\":true}");
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, props);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.calvotro.securepay";
    info.activityInfo.name = "com.calvotro.securepay.SecurePaymentActivity";
    // Without a resolver the START_SECURE_PAYMENT intent has no activity to go to.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("clover.intent.action.START_SECURE_PAYMENT"), info);
    launch();
    return addFries();
  }

  /** Pre-auth in the confirm dialog of the last card read: the register starts its auth screen. */
  private IntentForResult confirmPreAuth() {
    DialogFragment dialog = confirmDialog();
    // Pay stays visible next to pre-auth in this dialog.
    assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.pay).getVisibility());
    dialog.getDialog().findViewById(R.id.pre_auth).performClick();
    Host.settle();
    // null selects the first explicitly addressed intent, which is the register's create-auth
    // request.
    IntentForResult create = nextForResult(null);
    assertEquals(CreateAuthActivity.class.getName(), create.intent.getComponent().getClassName());
    return create;
  }

  /**
   * Engine data with default settings, then the register.
   */
  private void start() {
    EngineInstaller.install(app);
    launch();
  }

  /** Starts the launcher activity, keeping its controller to cover and uncover it later. */
  private void launch() {
    // The same main launcher intent the home screen would send, addressed to the register.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PointOfSaleActivity.class);
    // setup runs create, start and resume; the settle lets posted work run before the activity is
    // used.
    controller = Robolectric.buildActivity(PointOfSaleActivity.class, main).setup();
    Host.settle();
    register = controller.get();
  }

  /** Adds fries ($3.49 + $0.29 tax) to a dine-in order; returns the order id. */
  private String addFries() {
    // The menu loads after launch, so the categories are awaited before tapping.
    await("the categories", () -> Host.visibleTexts(register).contains("Food"));
    Host.tap(register, "Food");
    Host.tap(register, "Fries");
    Host.tap(register, "Dine In");
    // Waits for both Pay and a stored order type, because Dine In is applied to the order
    // asynchronously.
    await("the dine-in order with fries", () -> Host.visibleTexts(register).contains("Pay") && order(register.getOrderId()).getOrderType() != null);
    return register.getOrderId();
  }

  private static void setting(String name, String value) {
    // The ResultStatus is discarded, so a failed write is not reported here.
    EngineServices.settings().setSetting(new Setting().setName(name).setValue(value), new ResultStatus());
  }

  /** The engine's reader records a new card read and broadcasts it. */
  private ReadCardResult readCard() {
    // A random uuid makes every call a distinct read.
    ReadCardResult card = new ReadCardResult.Builder().uuid(UUID.randomUUID())
        .track1("%B4111111111111111^DOE/JANE^2912101?").track2(";4111111111111111=2912101?").token("tok").build();
    ContentValues row = new ContentValues();
    row.put("uuid", card.uuid.toString());
    row.put("time", System.currentTimeMillis());
    // The row is stored before the broadcast, so the read is already recorded when the register
    // receives it.
    Engine.db().insert("cardread", null, row);
    deliver(card);
    return card;
  }

  private void deliver(ReadCardResult card) {
    // Only the broadcast; no row is stored, which is what lets a read be sent again.
    app.sendBroadcast(new Intent("com.calvotro.intent.READ_CARD_SUCCESS").putExtra("cardReadResult", card));
    Host.settle();
  }

  private DialogFragment confirmDialog() {
    // The confirm dialog lives in the framework fragment manager, not the support one.
    DialogFragment dialog = (DialogFragment) register.getFragmentManager().findFragmentByTag("dialog");
    if (dialog == null) {
      throw new AssertionError("no confirm dialog");
    }
    return dialog;
  }

  private static Order order(String id) {
    // Fetched from the service each call, so polls and assertions see the latest stored state.
    return EngineServices.orders().order(id);
  }

  private static int rows(String sql, String... args) {
    // Only the row count is used; try-with-resources closes the cursor.
    try (Cursor c = Engine.db().rawQuery(sql, args)) {
      return c.getCount();
    }
  }

  /** The next activity started for a result with this action (null: an explicit one). */
  private IntentForResult nextForResult(String action) {
    // Each call removes the intent from the shadow's queue, so intents skipped here are gone for
    // later calls.
    for (IntentForResult r; (r = shadowOf(register).getNextStartedActivityForResult()) != null; ) {
      // A null action matches any intent with a component set.
      if (action == null ? r.intent.getComponent() != null : action.equals(r.intent.getAction())) {
        return r;
      }
    }
    // For the explicit case the message reads "no null started".
    throw new AssertionError("no " + action + " started");
  }

  private boolean startedService(String action) {
    // Also consumes the queue, stopping at the first match.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (action.equals(i.getAction())) {
        return true;
      }
    }
    return false;
  }

  private List<Intent> broadcasts(String action) {
    List<Intent> found = new ArrayList<Intent>();
    // getBroadcastIntents returns the recorded list without removing it, so repeated calls see
    // every broadcast.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(i.getAction())) {
        found.add(i);
      }
    }
    return found;
  }

  /** The other app's screen covers the register, then finishes with this result. */
  private void returnResult(IntentForResult started, int resultCode, Intent data) {
    // Pause, stop and restart mirror the register being covered by the other app and brought back.
    controller.pause().stop();
    controller.restart();
    // The result arrives after restart and before resume, the point where Android delivers
    // onActivityResult.
    shadowOf(register).receiveResult(started.intent, resultCode, data);
    controller.resume();
    Host.settle();
  }

  private static void await(String what, BooleanSupplier condition) {
    // Settles up to 100 times, stopping as soon as the condition holds; the final check fails with
    // the given description.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Host.settle();
    }
    assertTrue(what, condition.getAsBoolean());
  }
}
