/*
 * Drives the limp-mode dialog activity, the PIN login dialog and the station swiping dialogs
 * against an installed engine. It taps their buttons and reads the dialog fragment tagged
 * "dialog". The active employee's role chooses the limp-mode dialog. An admin's accept queues a
 * swap-request POST task and sets merchant settings, after which the staff and admin roles both
 * see the replaced dialog. Background work runs through Host.settle, which await repeats until a
 * condition holds. Platform's cached static is cleared around the station test so the model set
 * through ShadowBuild is used.
 */
package com.calvotro.common2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.EmployeeLoginDialogFragment;
import com.calvotro.common2.payment.secure.AdminLimpModeDialog;
import com.calvotro.common2.payment.secure.LimpModeDialogActivity;
import com.calvotro.common2.payment.secure.NonAdminLimpModeDialog;
import com.calvotro.common2.payment.secure.ReplacedLimpModeDialog;
import com.calvotro.common2.payments.StationSwiping;
import com.calvotro.engine.Engine;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.register.activities.PointOfSaleActivity;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.MerchantSource;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.settings.CloverSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Limp-mode dialogs, employee PIN login and logout, station swiping. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first (coldest) start needs no engine listener
public class EmployeeAndDeviceTest {

  @Test
  public void limpModeDialogFollowsTheRoleAndAcceptQueuesTheSwapRequest() throws Exception {
    EngineInstaller.install(RuntimeEnvironment.getApplication());
    EngineServices.merchants().setActiveEmployee(EngineDatabase.MERCHANT_ID, EngineDatabase.EMPLOYEE_STAFF);
    LimpModeDialogActivity limp = limpMode();
    // A staff employee gets the non-admin dialog, and OK alone finishes the activity.
    assertTrue(dialog(limp) instanceof NonAdminLimpModeDialog);
    clickOk(limp);
    assertTrue(limp.isFinishing());

    EngineServices.merchants().setActiveEmployee(EngineDatabase.MERCHANT_ID, EngineDatabase.EMPLOYEE_ADMIN);
    limp = limpMode();
    assertTrue(dialog(limp) instanceof AdminLimpModeDialog);
    ((RadioButton) dialog(limp).getDialog().findViewById(R.id.radio_2)).performClick(); // accept
    clickOk(limp);
    assertTrue(limp.isFinishing());
    // Accepting hands RESULT_OK back to the caller.
    assertEquals(Activity.RESULT_OK, shadowOf(limp).getResultCode());
    String swap = "/v3/merchants/" + EngineDatabase.MERCHANT_ID + "/swap_requests";
    // The queued POST and the setting are both written by background work, so they are awaited
    // together, not checked at once.
    await(() -> rows("tasks", "uri=? AND method=?", swap, "POST") == 1
        && "true".equals(setting("secure_board_notify_replace_requested")));
    // Requesting the replacement leaves the unprovisioned notice flag reading false.
    assertEquals("false", setting("secure_board_notify_unprovisioned"));

    // Once the swap is requested, every role sees the replaced dialog.
    limp = limpMode();
    assertTrue(dialog(limp) instanceof ReplacedLimpModeDialog);
    clickOk(limp);
    assertTrue(limp.isFinishing());

    // Destroyed (as by a rotation) before a role lookup ends: the lookup's end shows nothing.
    List<Runnable> lookups = new ArrayList<>();
    // AsyncTasks are collected instead of run, so the test decides when each lookup ends relative
    // to the activity's lifecycle.
    ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    try {
      // The activity is destroyed with its lookup still queued, and that lookup is run afterwards.
      Robolectric.buildActivity(LimpModeDialogActivity.class).setup().pause().stop().destroy();
      runAll(lookups);
      ActivityController<LimpModeDialogActivity> shown = Robolectric.buildActivity(LimpModeDialogActivity.class).setup();
      runAll(lookups); // shows the replaced dialog, whose own lookup then waits
      assertTrue(dialog(shown.get()) instanceof ReplacedLimpModeDialog);
      shown.pause().stop().destroy();
      // Runs the replaced dialog's pending lookup after its activity is gone.
      runAll(lookups);
    } finally {
      // Restores the default executor even if an assertion fails, so later tests run tasks
      // normally.
      ShadowPausedAsyncTask.overrideExecutor(null);
    }
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void logoutAsksForThePinAndThePinLogsIn() throws Exception {
    PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
    Host.tapMenuItem(register, "Log Out");
    // Logout starts the PIN login activity asynchronously. peek leaves the intent queued for
    // getNextStartedActivity below.
    await(() -> shadowOf(register).peekNextStartedActivity() != null);
    assertEquals("com.calvotro.intent.action.START_PIN_LOGIN", shadowOf(register).getNextStartedActivity().getAction());
    // No employee is active after logout.
    assertNull(EngineServices.employees().getEmployee(new ResultStatus()));
    // A PIN dialog left on the register goes once an employee with a PIN is back.
    new EmployeeLoginDialogFragment().show(register.getFragmentManager(), "EmployeeLoginDialogFragment");

    // The PIN login screen the intent opens: the dialog in a screen that hands out the merchant.
    PinScreen screen = Robolectric.buildActivity(PinScreen.class).setup().get();
    EmployeeLoginDialogFragment login = new EmployeeLoginDialogFragment();
    login.show(screen.getFragmentManager(), "EmployeeLoginDialogFragment");
    Host.settle();
    type(login, "999999");
    // A wrong six-digit PIN keeps the dialog open and shows the error text.
    assertEquals("Wrong passcode", ((TextView) login.getDialog().findViewById(R.id.errorText)).getText().toString());
    type(login, EngineDatabase.EMPLOYEE_ADMIN_PIN);
    // The admin PIN makes the admin the active employee and removes this dialog.
    assertEquals(EngineDatabase.EMPLOYEE_ADMIN, EngineServices.employees().getEmployee(new ResultStatus()).getId());
    assertFalse(login.isAdded());

    // The register picks up the new employee and drops its own PIN dialog asynchronously, so both
    // are awaited together.
    await(() -> register.getEmployee() != null && EngineDatabase.EMPLOYEE_ADMIN.equals(register.getEmployee().getId())
        && register.getFragmentManager().findFragmentByTag("EmployeeLoginDialogFragment") == null);
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void stationSwipingIsTurnedOnFromTheDialogs() throws Exception {
    ShadowBuild.setModel("C100"); // a Station
    // Platform caches what it detects in sPlatform. Clearing it makes the model set above count,
    // and the finally block clears it again so later tests detect afresh.
    ReflectionHelpers.setStaticField(Platform.class, "sPlatform", null);
    try {
      PointOfSaleActivity register = (PointOfSaleActivity) Host.start();
      // Its EMV payment app is installed, so swiping follows the merchant setting, not set yet.
      PackageInfo emv = new PackageInfo();
      emv.packageName = "com.calvotro.fd40.payments.us";
      emv.applicationInfo = new ApplicationInfo();
      emv.applicationInfo.packageName = emv.packageName;
      shadowOf(register.getPackageManager()).installPackage(emv);

      // The engine's reader records a swipe and broadcasts it.
      UUID uuid = UUID.randomUUID();
      // The read is stored unprocessed under the same uuid as the broadcast, so the broadcast
      // refers to a known read.
      Engine.db().execSQL("INSERT INTO cardread (uuid, time, processed) VALUES (?, ?, 0)",
          new Object[] {uuid.toString(), System.currentTimeMillis()});
      ReadCardResult read = new ReadCardResult.Builder().uuid(uuid).secure(true).build();
      register.sendBroadcast(new Intent("com.calvotro.intent.READ_CARD_SUCCESS").putExtra("cardReadResult", read));
      Host.settle();

      // Swiping is not yet enabled, so the secure read first shows the disabled alert.
      assertTrue(dialog(register) instanceof StationSwiping.SwipingDisabledAlertDialog);
      clickButton(register, DialogInterface.BUTTON_NEGATIVE); // Enable Swiping
      assertTrue(dialog(register) instanceof StationSwiping.SwipingConfirmDialog);
      clickButton(register, DialogInterface.BUTTON_POSITIVE); // Continue
      assertEquals("true", setting("swiping_enabled"));
      Intent changed = null;
      // Keeps the last started service with the changed action, so the check uses the latest
      // extras if it started more than once.
      for (Intent started : shadowOf(register.getApplication()).getAllStartedServices()) {
        changed = "com.calvotro.intent.action.STATION_SWIPING_CHANGED".equals(started.getAction()) ? started : changed;
      }
      assertNotNull(changed);
      assertEquals("true", changed.getStringExtra("value"));
      assertEquals(EngineDatabase.EMPLOYEE_ADMIN, changed.getStringExtra("employee_id"));
      assertTrue(StationSwiping.isStationSwipingEnabled(register));
    } finally {
      ReflectionHelpers.setStaticField(Platform.class, "sPlatform", null);
    }
  }

  /** Stands in for the PIN login app's screen. */
  public static class PinScreen extends Activity implements MerchantSource {
    @Override
    public Merchant getMerchant() {
      return MerchantApplication.getMerchant(this);
    }
  }

  /**
   * digits must contain only 0 to 9, since c - '0' indexes the ten keys. Settling after the last
   * key lets the PIN check run.
   */
  private static void type(EmployeeLoginDialogFragment pin, String digits) {
    int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
        R.id.button6, R.id.button7, R.id.button8, R.id.button9};
    for (char c : digits.toCharArray()) {
      pin.getDialog().findViewById(keys[c - '0']).performClick();
    }
    Host.settle();
  }

  /**
   * The dialog is chosen after an asynchronous role lookup, so this waits until one is shown.
   */
  private static LimpModeDialogActivity limpMode() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LimpModeDialogActivity.class);
    LimpModeDialogActivity limp = Host.launch(LimpModeDialogActivity.class, intent);
    await(() -> dialog(limp) != null);
    return limp;
  }

  /**
   * Tasks run one at a time from the front and may queue more, which the loop also runs. Settling
   * afterwards lets posted UI work finish.
   */
  private static void runAll(List<Runnable> tasks) {
    while (!tasks.isEmpty()) {
      tasks.remove(0).run();
    }
    Host.settle();
  }

  private static DialogFragment dialog(Activity activity) {
    // Every dialog under test is added with the tag "dialog"; this is null while none is shown.
    return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
  }

  private static void clickOk(Activity activity) {
    clickButton(activity, DialogInterface.BUTTON_POSITIVE);
  }

  private static void clickButton(Activity activity, int which) {
    ((AlertDialog) dialog(activity).getDialog()).getButton(which).performClick();
    Host.settle();
  }

  private static String setting(String name) {
    return CloverSettings.Merchant.getString(RuntimeEnvironment.getApplication().getContentResolver(), name);
  }

  /** Lets the app's background work run until done holds (at most about ten seconds). */
  private static void await(BooleanSupplier done) {
    // The condition is checked before each settle, so one already true costs nothing. After 50
    // rounds the assertion decides.
    for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
      Host.settle();
    }
    assertTrue(done.getAsBoolean());
  }

  private static int rows(String table, String selection, String... args) {
    // Counts the rows of an engine table that match the selection, with args filling its ?
    // placeholders.
    try (Cursor c = Engine.db().query(table, null, selection, args, null, null, null)) {
      return c.getCount();
    }
  }
}
