package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvotro.common.appcompat.views.ToolbarSearchView;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Building an order from the inventory on the phone register (portrait, with the item-added
 * bar), read back from the order service and from the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BuildOrderTest.RealTabHost.class, BuildOrderTest.RealTabSpec.class})
public class BuildOrderTest {

  /** Robolectric's own TabHost shadow keeps tabs apart from the views; these let the real one work. */
  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {
  }

  @Test
  public void fixedPriceItemsByTapPresetAndLongPress() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Host.tap(register, "Food");
    Host.tap(register, "Fries");
    shows(register, "Fries $3.49 added (1)", "UNDO", "1", "$3.78");

    Host.tap(register, "Food");
    Host.tap(register, "3");
    Host.tap(register, "Fries");
    shows(register, "Fries $3.49 added (3)", "4", "$15.11");
    assertEquals(4, lines().size());

    click(window(register), "UNDO");
    assertEquals(1, lines().size());
    shows(register, "1", "$3.78");

    // Long press: a quantity from 1 to 100 (101 is not taken), OK only once one is typed.
    Host.tap(register, "Food");
    longPress(register, "Fries");
    assertTrue(Host.visibleTexts(dialog()).contains("Set quantity for Fries"));
    assertFalse(positiveEnabled());
    click(dialog(), "1");
    click(dialog(), "0");
    click(dialog(), "1");
    assertTrue(Host.visibleTexts(dialog()).contains("10"));
    click(dialog(), "OK");
    List<LineItem> lines = lines();
    assertEquals(11, lines.size());
    for (LineItem line : lines) {
      assertEquals("ITEM-FRIES", line.getItem().getId());
      assertEquals(349L, (long) line.getPrice());
    }

    // 11 x 3.49 = 38.39, tax 8.25% = 3.17
    assertEquals(4156L, (long) order().getTotal());
    Host.tap(register, "Review Order");
    shows(register, "Fries", "Subtotal", "$38.39", "Tax", "$3.17", "Total", "$41.56");
  }

  @Test
  public void variablePriceItemTakesThePriceTyped() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Host.tap(register, "Food");
    Host.tap(register, "Open Food");
    assertTrue(Host.visibleTexts(dialog()).containsAll(Arrays.asList("Set price for Open Food", "$0.00")));
    assertFalse(positiveEnabled());
    click(dialog(), "5");
    click(dialog(), "00");
    assertTrue(Host.visibleTexts(dialog()).contains("$5.00"));
    assertTrue(positiveEnabled());
    click(dialog(), "Set Price");

    LineItem line = lines().get(0);
    assertEquals("ITEM-OPEN-FOOD", line.getItem().getId());
    assertEquals(500L, (long) line.getPrice());
    shows(register, "Open Food $5.00 added (1)", "$5.41");
  }

  @Test
  public void perUnitItemTakesTypedQuantityOrScaleWeightLessTare() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Host.tap(register, "Deli");
    Host.tap(register, "Cheddar Cheese");
    idle();
    shows(register, "Price per lb", "$12.99", "0 lb");
    assertFalse(register.findViewById(R.id.add).isEnabled());
    View keypad = register.findViewById(R.id.keypadView3);
    click(keypad, "1");
    click(keypad, ".");
    click(keypad, "5");
    shows(register, "1.5 lb", "$19.49");
    // a tare as heavy as the quantity leaves nothing to add; removing it allows Add again
    register.findViewById(R.id.curTareValTxtViewId).requestFocus();
    idle();
    click(keypad, "1");
    click(keypad, ".");
    click(keypad, "5");
    assertFalse(register.findViewById(R.id.add).isEnabled());
    register.findViewById(R.id.removeTareBtnId).performClick();
    assertTrue(register.findViewById(R.id.add).isEnabled());
    click(window(register), "Add");
    assertEquals(1500, (int) lines().get(0).getUnitQty());

    // With the scale: the container's weight is taken as tare, then the weight with the cheese.
    FT_Device scale = new FT_Device("Clover Scale", 0x28F3, 0xD001);
    D2xxManager.attachDevice(scale);
    try {
      Host.tap(register, "Deli");
      Host.tap(register, "Cheddar Cheese");
      idle();
      shows(register, "Weight from scale", "From scale");
      scale.feed(frame("000.25", "LB"));
      waitForText(register, R.id.unitQtyEdit, "0.25 lb");
      register.findViewById(R.id.curTareValTxtViewId).requestFocus();
      idle();
      register.findViewById(R.id.unitQtyEdit).requestFocus();
      idle();
      assertEquals("0.25 lb", text(register, R.id.curTareValTxtViewId));
      assertFalse(register.findViewById(R.id.add).isEnabled());
      scale.feed(frame("002.75", "LB"));
      waitForText(register, R.id.unitQtyEdit, "2.75 lb");
      shows(register, "Net", "2.50 lb", "$32.48");
      click(window(register), "Add");
    } finally {
      D2xxManager.detachDevice(scale);
    }

    LineItem weighed = lines().get(1);
    assertEquals("ITEM-CHEESE", weighed.getItem().getId());
    assertEquals(2500, (int) weighed.getUnitQty());
    assertEquals(1299L, (long) weighed.getPrice());
    shows(register, "Cheddar Cheese $32.48 added (1)");
  }

  @Test
  public void itemGroupAddsTheVariantChosen() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Host.tap(register, "All Items");
    shows(register, "T-Shirt", "3 items");
    Host.tap(register, "T-Shirt");
    assertTrue(Host.visibleTexts(dialog()).containsAll(Arrays.asList("Select Item", "T-Shirt Small", "T-Shirt Medium", "T-Shirt Large")));
    click(dialog(), "T-Shirt Medium");

    List<LineItem> lines = lines();
    assertEquals(1, lines.size());
    assertEquals("ITEM-TSHIRT-M", lines.get(0).getItem().getId());
    shows(register, "T-Shirt Medium $15.00 added (1)");
  }

  @Test
  public void modifiersGateDoneAndCancelTakesTheItemBack() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    View window = window(register);
    Host.tap(register, "Food");
    Host.tap(register, "Burger");
    idle();
    shows(register, "PICK 1 COOKING", "Rare", "Medium", "Well Done");
    View done = register.findViewById(R.id.save);
    assertFalse(done.isEnabled());
    click(window, "Rare");
    assertTrue(done.isEnabled());
    click(window, "Medium");
    assertFalse(done.isEnabled());
    click(window, "Rare");
    assertTrue(done.isEnabled());
    ((TextView) register.findViewById(R.id.lineItemNote)).setText("no onions");
    click(window, "Done");

    LineItem burger = lines().get(0);
    assertEquals(1, burger.getModifications().size());
    assertEquals("MOD-MEDIUM", burger.getModifications().get(0).getModifier().getId());
    assertEquals("no onions", burger.getNote());

    Host.tap(register, "Food");
    Host.tap(register, "Burger");
    idle();
    click(window, "Well Done");
    assertEquals(2, lines().size());
    click(window, "Cancel");
    assertEquals(1, lines().size());
    Host.tap(register, "Review Order");
    shows(register, "Burger", "Medium", "$9.73");

    // Edited: Cheese raised from one to three, then Cancel, leaves the line as it was.
    EngineServices.orders().addLineItemModification(order().getId(), burger.getId(),
        new Modifier().setId("MOD-CHEESE").setName("Cheese").setPrice(100L), new ResultStatus());
    idle();
    Host.tap(register, "Burger");
    Host.tap(register, "Item Modifiers");
    click(window, "PICK UP TO 3 TOPPINGS");
    View cheese = Host.find(window, "Cheese");
    while (!cheese.isLongClickable()) {
      cheese = (View) cheese.getParent();
    }
    cheese.performLongClick();
    idle();
    click(window, "+");
    click(window, "+");
    click(window, "Done");
    assertEquals(Arrays.asList("MOD-MEDIUM", "MOD-CHEESE", "MOD-CHEESE", "MOD-CHEESE"), modifierIds());
    click(window, "Cancel");
    assertEquals(Arrays.asList("MOD-MEDIUM", "MOD-CHEESE"), modifierIds());
  }

  @Test
  public void modifierScreenOfTheSettingAddsTheChoice() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    EngineServices.settings().setSetting(
        new Setting().setName("REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB").setValue("false"), new ResultStatus());
    Host.tap(register, "Food");
    Host.tap(register, "Burger");
    idle();
    shows(register, "Cooking", "Pick 1");
    assertFalse(register.findViewById(R.id.save).isEnabled());
    click(window(register), "Well Done");
    click(window(register), "Done");
    assertEquals("MOD-WELL", lines().get(0).getModifications().get(0).getModifier().getId());

    // Edited, the line shows its own modifier picked. A button that the list recycles (Well Done's,
    // bound to Medium as on a scroll) starts unpicked, and a tap picks it.
    Host.tap(register, "Review Order");
    Host.tap(register, "Burger");
    Host.tap(register, "Item Modifiers");
    idle();
    View wellDone = cell(register, "Well Done"), medium = cell(register, "Medium");
    assertTrue(wellDone.findViewById(R.id.increase).isShown());
    assertFalse(medium.findViewById(R.id.increase).isShown());
    RecyclerView list = (RecyclerView) medium.getParent();
    list.getAdapter().bindViewHolder(list.getChildViewHolder(wellDone), list.getChildAdapterPosition(medium));
    assertFalse(wellDone.findViewById(R.id.increase).isShown());
    click(wellDone, "Medium");
    assertEquals(Arrays.asList("MOD-WELL", "MOD-MEDIUM"), modifierIds());
  }

  /** The cell of the modifier list that shows name. */
  private static View cell(Activity activity, String name) {
    View view = Host.find(window(activity), name);
    while (!(view.getParent() instanceof RecyclerView)) {
      view = (View) view.getParent();
    }
    return view;
  }

  private static List<String> modifierIds() {
    List<String> ids = new ArrayList<String>();
    for (com.calvotro.sdk.v3.order.Modification m : lines().get(0).getModifications()) {
      ids.add(m.getModifier().getId());
    }
    return ids;
  }

  @Test
  public void searchAndScanAddSelectOrOfferANewItem() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    // typed suggestions
    AutoCompleteTextView field = searchField(register);
    field.setText("fr");
    idle();
    field.showDropDown();
    idle();
    ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
    assertTrue(Host.visibleTexts(suggestions).containsAll(Arrays.asList("Fries", "1002", "$3.49")));
    click(suggestions, "Fries");
    assertEquals("ITEM-FRIES", lines().get(0).getItem().getId());

    // a single match is added
    enter(register, "2002");
    assertEquals("ITEM-WATER", lines().get(1).getItem().getId());

    // several: the select dialog, where key 3 adds the highlighted item three times
    enter(register, "shirt");
    assertTrue(Host.visibleTexts(dialog()).containsAll(Arrays.asList("Select item for shirt", "T-Shirt Small", "T-Shirt Medium")));
    android.app.AlertDialog select = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    select.getListView().setSelection(1);
    select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
    idle();
    assertEquals(5, lines().size());
    assertEquals("ITEM-TSHIRT-M", lines().get(4).getItem().getId());
    shows(register, "T-Shirt Medium $15.00 added (3)");

    // none: the inventory app is asked to add it; the item it makes goes on the order
    enter(register, "zzz");
    ShadowActivity.IntentForResult asked = shadowOf(register).getNextStartedActivityForResult();
    assertEquals("com.calvotro.intent.action.ITEM_ADD_TO_INVENTORY", asked.intent.getAction());
    Item proposed = asked.intent.getParcelableExtra("com.calvotro.intent.extra.ITEM");
    assertEquals("zzz", proposed.getName());
    Item made = EngineServices.inventory().createItem(proposed.setPrice(700L), new ResultStatus());
    shadowOf(register).receiveResult(asked.intent, Activity.RESULT_OK,
        new Intent().putExtra("com.calvotro.intent.extra.ITEM_ID", made.getId()));
    idle();
    assertEquals(made.getId(), lines().get(5).getItem().getId());
    assertEquals(700L, (long) lines().get(5).getPrice());

    // a barcode scan does the same as a typed code
    register.sendBroadcast(new Intent("com.calvotro.BarcodeBroadcast").putExtra("Barcode", "4001"));
    idle();
    assertEquals("ITEM-TSHIRT-S", lines().get(6).getItem().getId());
    shows(register, "T-Shirt Small $15.00 added (1)", "7");
  }

  @Test
  public void noMatchWithoutTheInventoryAppOpensTheAddItemScreen() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    enter(register, "Lemonade");
    assertEquals("Lemonade", text(register, R.id.nameEdit));
    ((TextView) register.findViewById(R.id.priceEdit)).setText("2.25");
    register.findViewById(R.id.addItem).performClick();
    idle();
    LineItem line = lines().get(0);
    assertEquals("Lemonade", line.getName());
    assertEquals(225L, (long) line.getPrice());
    shows(register, "Food", "Drinks");

    enter(register, "Iced Tea");
    click(window(register), "Cancel");
    shows(register, "Food", "Drinks");
    enter(register, "2002");
    assertEquals("ITEM-WATER", lines().get(1).getItem().getId());
  }

  @Test
  public void customItemAddAndContinueUndoThenAddAndFinish() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    View window = window(register);
    Host.tap(register, "Food");
    Host.tap(register, "Custom Item");
    idle();
    click(window, "Edit Name");
    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.item_name)).setText("Gift Wrap");
    click(dialog(), "Save");
    View keypad = register.findViewById(R.id.keypadView3);
    click(keypad, "2");
    click(keypad, "5");
    click(keypad, "0");
    register.findViewById(R.id.unitQtyEdit).requestFocus();
    idle();
    keypad.findViewById(R.id.buttonBack).performClick();
    click(window, "Add and Continue");
    assertTrue(lines().isEmpty()); // no quantity, nothing added
    click(keypad, "3");
    shows(register, "Gift Wrap", "$2.50", "3", "$7.50");
    click(window, "Add and Continue");

    List<LineItem> lines = lines();
    assertEquals(3, lines.size());
    assertEquals("Gift Wrap", lines.get(0).getName());
    assertEquals(250L, (long) lines.get(0).getPrice());
    assertFalse(lines.get(0).getTaxRates().isEmpty()); // Taxable is shown ticked
    shows(register, "Gift Wrap ($2.50 × 3) $7.50 added", "Undo", "$0.00");
    assertEquals("Custom Item", text(register, R.id.customItemName));
    click(window, "Undo");
    assertTrue(lines().isEmpty());

    register.findViewById(R.id.perUnitPrice).requestFocus();
    idle();
    click(keypad, "4");
    click(keypad, "00");
    click(window, "Taxable");
    register.findViewById(R.id.add_and_finish).performClick();
    idle();
    LineItem line = lines().get(0);
    assertEquals("Custom Item", line.getName());
    assertEquals(400L, (long) line.getPrice());
    assertTrue(line.getTaxRates().isEmpty());
    shows(register, "Food", "1", "$4.00");
  }

  // --- helpers

  private static Order order() {
    return EngineServices.orders().allOrders().get(0);
  }

  private static List<LineItem> lines() {
    List<LineItem> lines = order().getLineItems();
    return lines != null ? lines : new ArrayList<LineItem>();
  }

  private static View window(Activity activity) {
    return activity.getWindow().getDecorView();
  }

  private static View dialog() {
    return ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  private static boolean positiveEnabled() {
    return ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
  }

  private static void shows(Activity activity, String... texts) {
    List<String> shown = Host.visibleTexts(activity);
    assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Lets loaders and binder calls on background threads finish. */
  private static void idle() {
    for (int i = 0; i < 4; i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      Host.settle();
    }
  }

  /** Taps the view showing text: its nearest clickable view, or the list row that holds it. */
  private static void click(View root, String text) {
    View view = Host.find(root, text);
    assertNotNull("no \"" + text + "\" in " + Host.visibleTexts(root), view);
    View child = view;
    while (!child.isClickable() && child.getParent() instanceof View) {
      if (child.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        idle();
        return;
      }
      child = (View) child.getParent();
    }
    child.performClick();
    idle();
  }

  private static void longPress(Activity activity, String text) {
    View child = Host.find(window(activity), text);
    while (!(child.getParent() instanceof AdapterView)) {
      child = (View) child.getParent();
    }
    AdapterView<?> grid = (AdapterView<?>) child.getParent();
    int position = grid.getPositionForView(child);
    grid.getOnItemLongClickListener().onItemLongClick(grid, child, position, grid.getItemIdAtPosition(position));
    idle();
  }

  private static AutoCompleteTextView searchField(Activity activity) {
    MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search);
    search.expandActionView();
    idle();
    return ((ToolbarSearchView) search.getActionView()).getAutoCompleteTextView();
  }

  /** Types text in the search field and presses Done, as a typed code or a keyboard scanner does. */
  private static void enter(Activity activity, String text) {
    AutoCompleteTextView field = searchField(activity);
    field.setText(text);
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    idle();
  }

  /** A stable reading as the scale sends it: weight, units, status "00", ending in ETX. */
  private static byte[] frame(String weight, String units) {
    return ("\u0002" + weight + units + "\r\nS00\r\u0003").getBytes();
  }

  private static void waitForText(Activity activity, int id, String expected) throws InterruptedException {
    for (int i = 0; i < 100 && !expected.equals(text(activity, id)); i++) {
      Thread.sleep(50);
      Host.settle();
    }
    assertEquals(expected, text(activity, id));
  }
}
