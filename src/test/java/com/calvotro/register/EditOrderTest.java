package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Editing the open order on the register: its line items, discounts, taxes and charges, the order itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class EditOrderTest {
  private static final String AUTHENTICATE = "clover.intent.action.AUTHENTICATE_EMPLOYEE";
  private static final String PERMISSIONS = "clover.intent.extra.PERMISSIONS";

  /** The line item screen changes quantity, note, discounts and modifiers, and deletes behind a passcode. */
  @Test
  public void editLineItem() throws Exception {
    PointOfSaleActivity register = start("ITEM-FRIES", "ITEM-COFFEE");
    String orderId = register.getOrderId();
    String friesId = lines(orderId, "Fries").get(0).getId();

    Host.tap(register, "Fries");
    Host.tap(register, "+");
    assertEquals(2, debounced(orderId, "Fries", 2));
    Host.tap(register, "−");
    assertEquals(1, debounced(orderId, "Fries", 1));
    Host.tap(register, "1");
    tap(dialog(), "3");
    tap(dialog(), "OK");
    assertEquals(3, lines(orderId, "Fries").size());
    assertTrue(Host.visibleTexts(register).contains("3"));

    EditText note = (EditText) editor(register).findViewById(R.id.lineItemNote);
    note.setText("No salt");
    note.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Host.settle();
    assertEquals("No salt", line(orderId, friesId).getNote());

    Host.tap(register, "Add Discount");
    tap(dialog(), "10% Off");
    assertEquals(Long.valueOf(10), line(orderId, friesId).getDiscounts().get(0).getPercentage());
    assertTrue(Host.visibleTexts(editor(register)).containsAll(Arrays.asList("10% Off", "-$0.35", "$3.14")));
    click(editor(register).findViewById(R.id.delete_discount));
    assertTrue(line(orderId, friesId).getDiscounts().isEmpty());
    assertFalse(Host.visibleTexts(editor(register)).contains("10% Off"));

    // The staff employee may not delete items: the passcode screen is asked, and an admin's passcode lets it go.
    loginStaff("DELETE_AN_ITEM");
    for (int i = 0; i < 100 && register.getPermissionsChecker().isAllowed("DELETE_AN_ITEM"); i++) {
      Host.settle(); // the register checks the new employee's permissions in the background
    }
    Host.tap(register, "−");
    Host.tap(register, "Done");
    Intent auth = shadowOf(register).getNextStartedActivityForResult().intent;
    assertEquals(AUTHENTICATE, auth.getAction());
    assertEquals("DELETE_AN_ITEM", auth.getStringExtra(PERMISSIONS));
    assertNotNull(line(orderId, friesId));
    shadowOf(register).receiveResult(auth, Activity.RESULT_OK, new Intent().putExtra("clover.intent.extra.EMPLOYEE_ID", EngineDatabase.EMPLOYEE_ADMIN));
    Host.settle();
    assertNull(line(orderId, friesId));
    assertEquals(2, lines(orderId, "Fries").size());

    // The modifier screen with all groups on one page: the old design's tabs do not run on this
    // host (Robolectric's TabHost keeps its own tabs).
    EngineServices.settings().setSetting(new Setting().setName("REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB").setValue("false"), new ResultStatus());
    Host.tap(register, "Coffee");
    Host.tap(register, "Item Modifiers");
    Host.tap(register, "Oat Milk");
    Host.tap(register, "Done");
    LineItem coffee = lines(orderId, "Coffee").get(0);
    assertEquals("Oat Milk", coffee.getModifications().get(0).getName());
  }

  /** Order discounts from the grid and the custom amount keypad; several removed at once. */
  @Test
  public void orderDiscounts() throws Exception {
    PointOfSaleActivity register = start("ITEM-FRIES", "ITEM-COFFEE");
    String orderId = register.getOrderId();

    headerMenu(register, "Add Order Discount");
    tap(dialog(), "10% Off");
    headerMenu(register, "Add Order Discount");
    tap(dialog(), "Custom $");
    tap(dialog(), "1");
    tap(dialog(), "00");
    tap(dialog(), "Apply");
    List<Discount> discounts = EngineServices.orders().order(orderId).getDiscounts();
    assertEquals("10% Off", discounts.get(0).getName());
    assertEquals("$1.00 Off", discounts.get(1).getName());
    assertEquals(Long.valueOf(-100), discounts.get(1).getAmount());
    assertTrue(Host.visibleTexts(register).containsAll(Arrays.asList("-$0.60", "-$1.00", "$4.75")));

    // Each row of the remove list is a check box (its adapter inflates its own rows).
    headerMenu(register, "Remove Order Discount");
    tap(dialog(), "10% Off  -$0.60");
    tap(dialog(), "$1.00 Off  -$1.00");
    tap(dialog(), "Remove");
    assertTrue(EngineServices.orders().order(orderId).getDiscounts().isEmpty());
    assertFalse(Host.visibleTexts(register).contains("-$0.60"));
    assertTrue(Host.visibleTexts(register).contains("$6.48"));
  }

  /**
   * Another app opens the register only to add, then to remove, a discount of its order; the
   * staff employee is asked the passcode for order discounts. Portrait, where no order panels are.
   */
  @Test
  @Config(qualifiers = "port")
  public void discountOnlyLaunches() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);
    String orderId = EngineServices.orders().createOrder(new Order(), new ResultStatus()).getId();
    EngineServices.orders().addFixedPriceLineItem(orderId, "ITEM-FRIES", null, null, new ResultStatus());
    loginStaff();
    Intent intent = new Intent().setClass(app, PointOfSaleActivity.class)
        .putExtra("com.calvotro.intent.extra.ORDER_ID", orderId)
        .putExtra("com.calvotro.intent.action.REGISTER_SHOW_DISCOUNT", true);

    PointOfSaleActivity register = Host.launch(PointOfSaleActivity.class, intent);
    Intent auth = shadowOf(register).getNextStartedActivityForResult().intent;
    assertEquals(AUTHENTICATE, auth.getAction());
    assertEquals("EDIT_ORDER_DISCOUNTS", auth.getStringExtra(PERMISSIONS));
    shadowOf(register).receiveResult(auth, Activity.RESULT_OK, new Intent());
    Host.settle();
    tap(dialog(), "$2 Off");
    assertEquals(Long.valueOf(-200), EngineServices.orders().order(orderId).getDiscounts().get(0).getAmount());
    assertTrue(register.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

    register = Host.launch(PointOfSaleActivity.class, new Intent(intent).putExtra("com.calvotro.intent.action.REGISTER_REMOVE_DISCOUNT", true));
    tap(dialog(), "$2 Off  -$2.00");
    tap(dialog(), "Remove");
    assertTrue(EngineServices.orders().order(orderId).getDiscounts().isEmpty());
    assertTrue(register.isFinishing());
  }

  /** The subtotal screen (from the order list's menu) removes and restores tax, adds and removes the service charge. */
  @Test
  @Config(qualifiers = "port")
  public void taxesAndServiceCharge() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Bundle properties = new Bundle();
    properties.putBoolean("removeTaxEnabled", true);
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, properties);
    await(register, "Food");
    Host.tap(register, "Food");
    Host.tap(register, "Fries");
    String orderId = register.getOrderId();
    click(register.findViewById(R.id.btn_review_order));
    shadowOf(register).clickMenuItem(R.id.menu_taxes_charges);
    Host.settle();
    View subtotal = editor(register);
    assertEquals(Arrays.asList("Add Discount", "Remove", "Subtotal", "$3.49", "Service Charge (10.0%)", "$0.00", "Add", "Tax", "$0.29",
        "Total", "$3.78", "Done"), Host.visibleTexts(subtotal));

    click(subtotal.findViewById(R.id.toggle_tax));
    click(subtotal.findViewById(R.id.toggle_service));
    Order order = EngineServices.orders().order(orderId);
    assertTrue(order.getTaxRemoved());
    assertEquals("SC-SERVICE", order.getServiceCharge().getId());
    assertEquals(Arrays.asList("Add Discount", "Add", "Subtotal", "$3.49", "Service Charge (10.0%)", "$0.35", "Remove", "Tax", "$0.00",
        "Total", "$3.84", "Done"), Host.visibleTexts(subtotal));

    click(subtotal.findViewById(R.id.toggle_tax));
    click(subtotal.findViewById(R.id.toggle_service));
    order = EngineServices.orders().order(orderId);
    assertFalse(order.getTaxRemoved());
    assertNull(order.getServiceCharge());
    assertTrue(Host.visibleTexts(subtotal).containsAll(Arrays.asList("Remove", "$0.29", "$3.78")));
  }

  /** The order header's menu removes the order's service charge though the merchant no longer enables it. */
  @Test
  public void headerRemovesAServiceChargeNoLongerEnabled() throws Exception {
    PointOfSaleActivity register = start("ITEM-FRIES");
    String orderId = register.getOrderId();
    headerMenu(register, "Add Service Charge (10.0%)");
    assertTrue(Host.visibleTexts(register).containsAll(Arrays.asList("Service Charge (10.0%)", "$0.35")));

    ContentValues off = new ContentValues();
    off.put("enabled", 0);
    Engine.db().update("service_charge", off, "id=?", new String[] {"SC-SERVICE"});
    headerMenu(register, "Remove Service Charge (10.0%)");
    assertNull(EngineServices.orders().order(orderId).getServiceCharge());
    assertFalse(Host.visibleTexts(register).contains("Service Charge (10.0%)"));
  }

  /** Order type, note and title of the order; save it for later (a new order follows), delete the next. */
  @Test
  public void orderHeaderAndOrder() throws Exception {
    PointOfSaleActivity register = start("ITEM-FRIES");
    String orderId = register.getOrderId();

    headerMenu(register, "Order Type");
    Host.tap(register, "To Go");
    Order order = EngineServices.orders().order(orderId);
    assertEquals("To Go", order.getOrderType().getLabel());
    assertTrue(order.getTaxRemoved());

    // Notes on orders are off until the merchant allows them.
    assertFalse(Host.visibleTexts(register).contains("Add Note"));
    Bundle notes = new Bundle();
    notes.putBoolean("notesOnOrders", true);
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, notes);
    ReflectionHelpers.callInstanceMethod(Activity.class, register, "performPause"); // away to Settings and back
    ReflectionHelpers.callInstanceMethod(Activity.class, register, "performResume",
        ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
    Host.settle();
    Host.tap(register, "Add Note");
    ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.note_text)).setText("By the window");
    tap(dialog(), "Save");
    assertEquals("By the window", EngineServices.orders().order(orderId).getNote());

    // With manual titles, Pay first asks the order's title.
    Bundle properties = new Bundle();
    properties.putString("orderTitle", "MANUAL");
    EngineServices.merchants().setProperties(EngineDatabase.MERCHANT_ID, properties);
    Host.settle();
    Host.tap(register, "Pay");
    ((EditText) editor(register).findViewById(R.id.orderTitleValue)).setText(" Smith ");
    tap(editor(register), "Save");
    assertEquals("Smith", EngineServices.orders().order(orderId).getTitle());
    assertEquals("com.calvotro.intent.action.PAY", shadowOf(register).getNextStartedActivityForResult().intent.getAction());
    assertTrue(Host.visibleTexts(register).containsAll(Arrays.asList("Current Order (To Go): Smith", "By the window", "$3.49")));

    Host.tap(register, "Save");
    String next = register.getOrderId();
    assertFalse(orderId.equals(next));
    assertEquals(1, lines(orderId, "Fries").size());
    assertTrue(Host.visibleTexts(register).contains("Order saved"));

    Host.tap(register, "Dine In");
    EngineServices.orders().addFixedPriceLineItem(next, "ITEM-WATER", null, null, new ResultStatus());
    Host.settle();
    headerMenu(register, "Delete Order");
    tap(dialog(), "Yes");
    assertNull(EngineServices.orders().order(next));
    assertNotNull(EngineServices.orders().order(register.getOrderId()));
    assertFalse(Host.visibleTexts(register).contains("Water"));
  }

  // ---- helpers

  /** Starts the register, picks Dine In and adds the items to its order through the order service. */
  private static PointOfSaleActivity start(String... items) throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    await(register, "Dine In");
    Host.tap(register, "Dine In");
    for (String item : items) {
      EngineServices.orders().addFixedPriceLineItem(register.getOrderId(), item, null, null, new ResultStatus());
    }
    Host.settle();
    return register;
  }

  private static void await(Activity activity, String text) {
    for (int i = 0; i < 100 && !Host.visibleTexts(activity).contains(text); i++) {
      Host.settle();
    }
  }

  /** The staff employee logs in; the merchant gives the permissions named to admins only. */
  private static void loginStaff(String... adminOnly) {
    for (String permission : adminOnly) {
      ContentValues row = new ContentValues();
      row.put("name", permission);
      row.put("role", "ADMIN");
      Engine.db().insert("permissions", null, row);
    }
    EngineServices.merchants().setActiveEmployee(EngineDatabase.MERCHANT_ID, EngineDatabase.EMPLOYEE_STAFF);
    Host.settle();
  }

  /** Quantity buttons send their change 250 ms after the last tap: the count of those lines once it came. */
  private static int debounced(String orderId, String name, int expected) throws InterruptedException {
    for (int i = 0; i < 40 && lines(orderId, name).size() != expected; i++) {
      Thread.sleep(50);
      Host.settle();
    }
    return lines(orderId, name).size();
  }

  private static List<LineItem> lines(String orderId, String name) {
    List<LineItem> found = new ArrayList<LineItem>();
    for (LineItem li : EngineServices.orders().order(orderId).getLineItems()) {
      if (name.equals(li.getName())) {
        found.add(li);
      }
    }
    return found;
  }

  private static LineItem line(String orderId, String lineItemId) {
    for (LineItem li : EngineServices.orders().order(orderId).getLineItems()) {
      if (li.getId().equals(lineItemId)) {
        return li;
      }
    }
    return null;
  }

  /** The view of the screen in the main slot. */
  private static View editor(Activity activity) {
    return activity.getFragmentManager().findFragmentById(R.id.mainFragment).getView();
  }

  private static View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  /** Opens the order header's overflow menu and taps the item with that label. */
  private static void headerMenu(Activity activity, String label) {
    android.app.Fragment header = activity.getFragmentManager().findFragmentById(R.id.orderHeaderFragment);
    click(header.getView().findViewById(R.id.orderHeaderOverflowMenu));
    ListPopupWindow popup = ReflectionHelpers.getField(header, "overflowPopupWindow");
    tap(popup.getListView(), label);
  }

  /** Taps the shown view with that text inside root (a dialog, a popup, a screen). */
  private static void tap(View root, String text) {
    View view = Host.find(root, text);
    assertNotNull("no \"" + text + "\" in " + Host.visibleTexts(root), view);
    click(view);
  }

  /** Clicks the nearest clickable view holding view, or the list cell that holds it. */
  private static void click(View view) {
    for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
      if (v.isClickable()) {
        v.performClick();
        Host.settle();
        return;
      }
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        Host.settle();
        return;
      }
    }
    fail(view + " cannot be tapped");
  }
}
