/*
 * Drives the register's screens under Robolectric on a landscape tablet configuration, with the
 * bin test switching to a portrait phone. Each test either starts the register through Host.start
 * or launches a screen with Host.launch, often using the intent that a previous screen recorded
 * through getNextStartedActivity, since Robolectric records started activities instead of running
 * them. Taps go by visible text or view id, and the results are checked in engine services, the
 * engine database's tasks table or the URLs that web views load. Background work is waited out by
 * await, which repeats Host.settle, and confirmation dialogs are reached through the fragment
 * tagged "dialog". The tests run in name order.
 */
package com.calvotro.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.appcompat.CommonWebViewActivity;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.ItemSelectActivity;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.register.activities.SettingsActivity;
import com.calvotro.register.activities.SplashScreenActivity;
import com.calvotro.register.fragments.orders.BinOrderFragment;
import com.calvotro.register.fragments.orders.EditSubtotalFragment;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings, the register's menu and drawer, the web page screen, bin picking, the splash
 * screen. The drawer's Setup item is reached with the settings, its help/legal/privacy items with the
 * web pages; logout is in EmployeeAndDeviceTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first (coldest) start needs no engine listener
public class ScreensTest {

  /**
   * Taps each of the seven checkboxes once, then checks where each value landed and that a
   * reopened screen shows it again.
   */
  @Test
  public void settingsAreStoredAndReadBack() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    register.findViewById(R.id.menu_setup).performClick();
    // The Setup item only records a started intent, so the settings screen is launched by hand
    // from it.
    Intent intent = shadowOf(register).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    SettingsActivity settings = Host.launch(SettingsActivity.class, intent);
    String[] boxes = {"Allow notes on orders", "Stay in category after adding", "Group identical items",
        "Fast pay with cash", "Quantity keypad on long press", "Allow removing taxes", "New modifier screen"};
    for (String box : boxes) {
      Host.tap(settings, box);
    }

    // Only four of the boxes are stored as merchant properties. Fast pay and the modifier screen
    // go to engine settings, and the quantity keypad goes to the "quantities" shared preferences.
    Bundle properties = EngineServices.merchants().getProperties(EngineDatabase.MERCHANT_ID);
    for (String key : new String[] {"notesOnOrders", "stayInCategory", "groupLineItems", "removeTaxEnabled"}) {
      assertTrue(key, properties.getBoolean(key));
    }
    assertEquals("true", EngineServices.settings().getSetting("FAST_PAY_ENABLED", new ResultStatus()).getValue());
    // After its tap, "New modifier screen" is stored as "false" under this setting, not "true".
    assertEquals("false", EngineServices.settings()
        .getSetting("REGISTER_APP_ONE_MODIFIER_GROUP_PER_TAB", new ResultStatus()).getValue());
    // The default passed is true, so reading false proves that a value was written and not merely
    // absent.
    assertFalse(settings.getSharedPreferences("quantities", 0).getBoolean("show_quantity_picker", true));

    settings.finish();
    // Reusing the same intent gives a fresh screen whose boxes come from the stored values, not
    // from the finished screen's views.
    SettingsActivity reopened = Host.launch(SettingsActivity.class, intent);
    for (String box : boxes) {
      // Six boxes read back checked; the quantity keypad box reads back unchecked.
      boolean quantityKeypad = box.startsWith("Quantity");
      assertEquals(box, !quantityKeypad, ((CheckBox) find(reopened, box)).isChecked());
    }
  }

  /**
   * Turns test mode on and off, then checks the cash drawer, refresh, help, print queue and the
   * self-service exit, all on one register.
   */
  @Test
  public void testModeCashDrawerRefreshHelpPrintQueueAndExit() throws Exception {
    PointOfSaleActivity first = (PointOfSaleActivity) Host.start();
    ((Toolbar) first.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_test_mode, 0);
    Host.settle();
    clickDialogButton(first, DialogInterface.BUTTON_POSITIVE);
    // Turning test mode on finishes in the background, so the flag is polled.
    await(() -> EngineServices.clover().getClover(new ResultStatus()).isTesting());
    first.finish();

    // Opened again in test mode, the register warns of it (kept here), and its menu turns it off.
    PointOfSaleActivity register = Host.launch(PointOfSaleActivity.class, first.getIntent());
    // The negative button dismisses the test-mode warning that the relaunched register shows,
    // leaving test mode on.
    clickDialogButton(register, DialogInterface.BUTTON_NEGATIVE);
    Menu menu = ((Toolbar) register.findViewById(R.id.toolbar)).getMenu();
    // The menu is invalidated on every round so its title is rebuilt from the current test state.
    await(() -> {
      register.invalidateOptionsMenu();
      return "Turn Off Test Mode".equals(menu.findItem(R.id.menu_test_mode).getTitle().toString());
    });
    menu.performIdentifierAction(R.id.menu_test_mode, 0);
    Host.settle();
    clickDialogButton(register, DialogInterface.BUTTON_POSITIVE);
    String deleteTests = "/v2/merchant/" + EngineDatabase.MERCHANT_ID + "/orders/delete_all_tests";
    // Turning test mode off queues exactly one delete_all_tests task for this merchant.
    await(() -> rows("tasks", "uri=?", deleteTests) == 1);
    assertFalse(EngineServices.clover().getClover(new ResultStatus()).isTesting());

    menu.performIdentifierAction(R.id.menu_open_cash_drawer, 0);
    Host.settle();
    // The cash drawer item starts an activity known only by its action, so the action is what gets
    // compared.
    assertEquals("com.calvotro.intent.action.START_CASH_DRAWER_OPTIONS", shadowOf(register).getNextStartedActivity().getAction());

    // The tablet's toolbar shows refresh, help and, while a print has failed, the print queue.
    register.printStatus = "Print failed";
    // Setting printStatus before invalidating adds a toolbar item titled with that text, which is
    // tapped below as "Print failed".
    register.invalidateOptionsMenu();
    Host.tapMenuItem(register, "Refresh");
    // Refresh does two things: it starts the scheduled-task service and requests an inventory sync
    // for the register's account.
    assertTrue(startedServiceActions(register).contains("com.calvotro.intent.action.SCHEDULED_TASK"));
    assertTrue(ShadowContentResolver.getStatus(register.getAccount(), "com.calvotro.inventory").syncRequests > 0);
    Host.tapMenuItem(register, "Help");
    assertEquals("com.calvotro.intent.action.START_HELP", shadowOf(register).getNextStartedActivity().getAction());
    Host.tapMenuItem(register, "Print failed");
    assertEquals("com.calvotro.intent.action.START_PRINT_QUEUE", shadowOf(register).getNextStartedActivity().getAction());

    // In self-service it shows Exit, which takes an employee's PIN.
    com.calvotro.sdk.MerchantApplication.getMerchant(register).enableSelfService("2468");
    // Enabling self-service takes effect asynchronously, so the menu is rebuilt until Exit
    // appears.
    await(() -> {
      register.invalidateOptionsMenu();
      return Host.menuItem(register, "Exit") != null;
    });
    Host.tapMenuItem(register, "Exit");
    // The exit dialog accepts the admin employee PIN, not the "2468" self-service code, and a
    // correct PIN finishes the register.
    DialogFragment exit = (DialogFragment) register.getFragmentManager().findFragmentByTag("dialog");
    ((EditText) exit.getDialog().findViewById(R.id.disableSelfServiceCodeEdit)).setText(EngineDatabase.EMPLOYEE_ADMIN_PIN);
    exit.getDialog().findViewById(R.id.disableSelfServiceButton).performClick();
    assertTrue(register.isFinishing());
  }

  @Test
  public void drawerOpensWebPagesWithAllowedLinksOnly() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    // The drawer's version label is shown as "Version " followed by the version name.
    assertEquals("Version 1.0", ((TextView) register.findViewById(R.id.menu_version)).getText().toString());
    // Without an app record every page falls back to the help site.
    assertEquals(HELP, webPage(register, R.id.menu_legal));

    // Once the app record carries EULA and privacy URLs, the legal and privacy items use them,
    // while help still opens HELP.
    EngineServices.clover().putApp(register.getPackageName(), new App()
        .setEula("https://legal.calvotro.com/eula").setPrivacyPolicy("https://www.calvotro.com/privacy"));
    assertEquals(HELP, webPage(register, R.id.menu_help));
    assertEquals("https://legal.calvotro.com/eula", webPage(register, R.id.menu_legal));
    assertEquals("https://www.calvotro.com/privacy", webPage(register, R.id.menu_privacy));

    // The web screen is launched directly with EXTRA_URL, with no drawer item involved.
    Intent appPage = new Intent(register, CommonWebViewActivity.class)
        .putExtra(CommonWebViewActivity.EXTRA_URL, "https://apps.calvotro.com/app/1");
    WebView web = Host.launch(CommonWebViewActivity.class, appPage).findViewById(R.id.web_view);
    assertEquals("https://apps.calvotro.com/app/1", shadowOf(web).getLastLoadedUrl());
    // Calling the WebViewClient directly stands for tapping a link inside the page.
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An off-site link returns true, so the WebView does not follow it; a toast is shown and the
    // loaded page stays the same.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));
    assertEquals("This link cannot be opened here", ShadowToast.getTextOfLatestToast());
    assertEquals("https://apps.calvotro.com/app/1", shadowOf(web).getLastLoadedUrl());
    // A help-site link also returns true, but here the client loads it into the same view itself.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://help.calvotro.com/faq"));
    assertEquals("https://help.calvotro.com/faq", shadowOf(web).getLastLoadedUrl());
  }

  /**
   * Installs the engine itself, creates an empty order and opens item selection with the bins Seat
   * 1 and Seat 2, starting on Seat 2.
   */
  @Test
  @Config(qualifiers = "w400dp-h700dp-port")
  public void binPickingPutsItemsIntoTheCurrentBin() throws Exception {
    EngineInstaller.install(RuntimeEnvironment.getApplication());
    String orderId = EngineServices.orders().createOrder(new Order(), new ResultStatus()).getId();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemSelectActivity.class)
        .putExtra("com.calvotro.intent.extra.ORDER_ID", orderId)
        .putExtra("com.calvotro.intent.extra.BIN_NAME", "Seat 2")
        .putStringArrayListExtra("com.calvotro.intent.extra.BIN_NAMES", new ArrayList<String>(Arrays.asList("Seat 1", "Seat 2")));
    ItemSelectActivity bins = Host.launch(ItemSelectActivity.class, intent);
    assertEquals("Seat 2", bins.getBinName());
    Host.tap(bins, "Food");
    Host.tap(bins, "Fries");
    // Previous moves one bin back in the BIN_NAMES list, from Seat 2 to Seat 1.
    Host.tap(bins, "Previous");
    assertEquals("Seat 1", bins.getBinName());
    Host.tap(bins, "Drinks");
    Host.tap(bins, "Water");

    // Keys are item names, so this check only holds while each item appears once. The TreeMap
    // gives a fixed order to the expected string.
    Map<String, String> binOfItem = new HashMap<String, String>();
    for (LineItem line : EngineServices.orders().order(orderId).getLineItems()) {
      binOfItem.put(line.getName(), line.getBinName());
    }
    assertEquals("{Fries=Seat 2, Water=Seat 1}", new TreeMap<String, String>(binOfItem).toString());
    // Collects the list texts of each BinOrderFragment page, keyed by that page's bin-name label.
    // Two pages are expected, each holding only its own item.
    Map<String, List<String>> pages = new TreeMap<String, List<String>>();
    for (Fragment f : bins.getFragmentManager().getFragments()) {
      if (f instanceof BinOrderFragment) {
        List<String> texts = new ArrayList<String>();
        collectTexts(f.getView().findViewById(android.R.id.list), texts);
        pages.put(((TextView) f.getView().findViewById(R.id.bin_name)).getText().toString(), texts);
      }
    }
    assertEquals(pages.toString(), 2, pages.size());
    assertTrue(pages.toString(), pages.get("Seat 1").contains("Water") && !pages.get("Seat 1").contains("Fries"));
    assertTrue(pages.toString(), pages.get("Seat 2").contains("Fries") && !pages.get("Seat 2").contains("Water"));

    // The order's subtotal screen opens here too; its add-discount button belongs to the point of sale.
    ((Toolbar) bins.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_order_discounts, 0);
    // Settling lets the discounts menu action show its screen before Add Discount is tapped.
    Host.settle();
    Host.tap(bins, "Add Discount");
    assertTrue(Host.visibleTexts(bins).toString(), bins.getTopFragment() instanceof EditSubtotalFragment);
  }

  /**
   * Checks that the splash screen is exported, loads the intro GIF from the assets and ignores
   * touches until its delays have passed.
   */
  @Test
  // Instrumented, so the splash screen's clock (System.currentTimeMillis) is Robolectric's.
  @Config(instrumentedPackages = "com.calvotro.register.activities.SplashScreenActivity")
  public void splashPlaysTheIntroAndFinishesOnTouchAfterTheDelays() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
    assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
    SplashScreenActivity splash = Host.launch(SplashScreenActivity.class, intent);
    WebView intro = splash.findViewById(R.id.fullscreen_content);
    assertEquals("file:///android_asset/register_intro_screen.gif", shadowOf(intro).getLastLoadedUrl());
    // Opening the asset throws if the GIF is absent from the assets.
    splash.getAssets().open("register_intro_screen.gif").close();

    View controls = splash.findViewById(R.id.fullscreen_content_controls);
    Point size = new Point();
    splash.getWindowManager().getDefaultDisplay().getSize(size);
    // Timeline: this touch at 0 s falls before the skip corner's 2 s. The center touch comes at 3
    // s, and the bottom-left replay then restarts the delays.
    touch(controls, size.x - 10, size.y - 10); // skip corner, before its 2 s
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    touch(controls, size.x / 2, size.y / 2); // elsewhere, before the 16 s
    touch(controls, 10, size.y - 10); // replay: the delays start again
    // 14 s after the replay, a center touch still does not finish the screen. After 3 s more, at
    // 17 s, it finishes with RESULT_OK.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
    touch(controls, size.x / 2, size.y / 2);
    assertFalse(splash.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    touch(controls, size.x / 2, size.y / 2);
    assertTrue(splash.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
  }

  /**
   * The page every drawer item loads when no app record gives it a URL.
   */
  private static final String HELP = "https://help.calvotro.com/";

  /** Taps the drawer footer item, opens the web screen it starts and gives the page it loads. */
  private static String webPage(Activity register, int footerItem) {
    register.findViewById(footerItem).performClick();
    Intent intent = shadowOf(register).getNextStartedActivity();
    assertEquals(CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
    CommonWebViewActivity page = Host.launch(CommonWebViewActivity.class, intent);
    WebView web = page.findViewById(R.id.web_view);
    // The URL can be loaded after launch returns, so this waits until one has been recorded.
    await(() -> shadowOf(web).getLastLoadedUrl() != null);
    return shadowOf(web).getLastLoadedUrl();
  }

  /**
   * Relies on the screen showing its dialogs under the tag "which" button constants address;
   * settling afterwards lets the click's effects run.
   */
  private static void clickDialogButton(Activity activity, int which) {
    DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
    ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
    Host.settle();
  }

  /** Lets the app's background work run until done holds (at most about ten seconds). */
  private static void await(BooleanSupplier done) {
    // The condition is checked before each of at most 50 settle rounds. The final assert fails the
    // test if it still does not hold.
    for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
      Host.settle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Gathers the actions of every service the application has started so far, not only those
   * started by this activity.
   */
  private static List<String> startedServiceActions(Activity activity) {
    List<String> actions = new ArrayList<String>();
    for (Intent intent : shadowOf(activity.getApplication()).getAllStartedServices()) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  /**
   * Passing null for the columns selects them all; only the number of matching rows is used.
   */
  private static int rows(String table, String selection, String... args) {
    try (Cursor c = Engine.db().query(table, null, selection, args, null, null, null)) {
      return c.getCount();
    }
  }

  /**
   * Depth-first, in child order. Any TextView, including buttons and checkboxes, is a leaf whose
   * text is taken.
   */
  private static void collectTexts(View view, List<String> texts) {
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /**
   * Only ACTION_DOWN is dispatched, with no matching UP, and the event is recycled right after.
   */
  private static void touch(View view, int x, int y) {
    MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    view.dispatchTouchEvent(down);
    down.recycle();
  }

  /**
   * Searches touchable views only and returns the first whose text equals the label exactly. The
   * failure message lists the visible texts.
   */
  private static View find(Activity activity, String text) {
    for (View v : activity.getWindow().getDecorView().getTouchables()) {
      if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
        return v;
      }
    }
    throw new AssertionError("no \"" + text + "\" in " + Host.visibleTexts(activity));
  }
}
