/*
 * Provides an abstract base Activity that, in onCreate, injects dependencies, requires an account
 * and a service connection, and then runs a setup task on each resume, built from a shared list of
 * setup callables. The clover and employee connectors push updates into the clover, merchant,
 * employee and service-plan fields. Those fields drive the action bar title, the test-mode
 * background and an options menu built by MenuBuilder. Lifecycle flags (resumed, stopped,
 * destroyed, setupComplete) are shared with the nested UiHandler and the callbacks, which check
 * them to decide whether a refresh still applies. On a service disconnect, a delayed handler
 * message resets state and reruns setup, with a cap on attempts. It also keeps its own list of
 * stacked fragments in step with the fragment back stack, tracks card reader state from broadcast
 * receivers, and hands content-view and menu calls to a delegate when that delegate intercepts
 * native methods.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotro.appservices.ServiceLocator;
import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.fragments.DisableSelfServiceDialogFragment;
import com.calvotro.common.merchant.ServicePlanFeatures;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Launch;
import com.calvotro.common.util.ScreenReceiver;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.ga.TimingName;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity implements the listener interfaces itself, so connectors and dialog fragments call
 * straight back into it; the three alert dialog callbacks are empty hooks for subclasses.
 */
public abstract class CommonActivity extends Activity implements
    AlertDialogFragment.AlertDialogFragmentListener,
    CloverConnector.OnCloverChangedListener,
    ServiceConnector.OnServiceConnectedListener,
    EmployeeConnector.OnActiveEmployeeChangedListener {

  private static int LOGOUT_CONFIRMATION = 2;

  /**
   * Each reader state maps to a string resource, and getDisplayMessage resolves it through the
   * given context.
   */
  public enum CardReaderStatus {
    CONNECTED(R.string.cardReaderStatusConnected),
    DISCONNECTED(R.string.cardReaderStatusDisconnected);

    private final int messageId;

    private CardReaderStatus(int messageId) {
      this.messageId = messageId;
    }

    String getDisplayMessage(Context context) {
      return context.getString(messageId);
    }
  }

  /**
   * Never assigned in this class, yet onCreate calls connect() on it right after the injector
   * runs, so it has to be set by then.
   */
  ServiceConnectorManager mServiceConnectorManager;

  /**
   * Created in onCreate only once an account exists; onServiceDisconnected uses it with message
   * code 0 to schedule setup reruns.
   */
  private UiHandler mUiHandler;
  /**
   * Counts setup reruns done by UiHandler after disconnects; onServiceDisconnected finishes the
   * activity once it reaches 5, and nothing here resets it.
   */
  private int mServiceBindAttempts;
  /**
   * Set once in onDestroy; UiHandler and onServiceDisconnected check it so no rerun starts on a
   * destroyed activity.
   */
  private boolean destroyed;
  /**
   * True between onResume and onPause; the permission task uses it to decide whether a toast can
   * be shown.
   */
  private boolean resumed;
  /**
   * Cleared at the end of onStart and set after super.onStop; employee and clover changes skip
   * refreshActionBar while it is true.
   */
  private boolean stopped;
  /**
   * Only ever cleared in this class, in onCreate, onPause and each handler rerun; refreshes on
   * change and the full permission check wait for it to be true.
   */
  boolean setupComplete;
  /**
   * At most one setup task is kept: each new one first cancels the previous one with interruption.
   */
  private SetupAsyncTask setupTask;
  /**
   * Never assigned here, but onResume and UiHandler dereference it to build every setup task.
   */
  SetupAsyncTask.SetupAsyncTaskCreator setupTaskCreator;

  /**
   * Stored only once onCreateOptionsMenu ran with clover, merchant and employee all present;
   * refreshActionBar updates it in place if set, otherwise invalidates the menu so it gets built.
   */
  private Menu mAppMenu;
  private CardReader cardReader;

  /**
   * When non-null, createMenuBuilder puts this text into the menu on the next build.
   */
  public String printStatus = null;
  private PermissionsChecker mPermissionsChecker;
  protected Merchant merchant = null;
  protected Employee employee = null;
  protected ServicePlanFeatures servicePlan = null;
  protected Clover clover = null;
  /**
   * Starts DISCONNECTED; card reads move it to CONNECTED, and screen-off or a reader failure or
   * close moves it back.
   */
  private CardReaderStatus cardReaderStatus = CardReaderStatus.DISCONNECTED;
  /**
   * If still null after injection, onCreate finishes with a toast, so sync() and the permission
   * task rely on it being set.
   */
  Account account = null;
  /**
   * Mirrors fragments pushed by stackFragment in push order, last element being the visible top;
   * every pop path (dismiss, back, dismiss by type, dismiss all) trims it to match.
   */
  private LinkedList<Fragment> mFragmentList = new LinkedList<Fragment>();

  /**
   * When it carries a non-empty merchant id, getMerchantId prefers that over the merchant object's
   * id; UiHandler clears it before rerunning setup.
   */
  CloverAuth.AuthResult mAuthResult = null;
  /**
   * Filled by onActivityResult instead of acting on the result there; the boxed Integer fields let
   * null mean no result has arrived.
   */
  Intent activityResultData = null;
  Integer activityResultRequestCode = null;
  Integer activityResultResultCode = null;
  /**
   * Elapsed-realtime milliseconds at the last onResume, so wall-clock changes do not affect it.
   */
  long resumeTimestamp;
  final List<OnSetupCompleteListener> mOnSetupListeners = new ArrayList<OnSetupCompleteListener>();

  /**
   * Filled once in onCreate by SetupTasks.addTasks and handed to every setup task created in
   * onResume or by UiHandler.
   */
  final List<SetupTasks.SetupCallable> setupTasks = new ArrayList<SetupTasks.SetupCallable>();

  /**
   * Last known customer mode; onCreate reads it and the broadcast receiver updates it, calling
   * onCustomerModeChanged only when the state really differs.
   */
  private CustomerMode.State mCustomerMode = CustomerMode.State.DISABLED;

  @Override
  public void onCreate(Bundle savedInstance) {
    // Injection comes first because the fields used below, such as account and
    // mServiceConnectorManager, are not assigned in this class.
    ServiceLocator locator = getServiceLocator();
    DependencyInjector injector = (DependencyInjector) locator.getService(ServiceLocator.AppServiceType.DEPENDENCY_INJECTOR);
    injector.inject(CommonActivity.class, this);

    // The delegate gets its pre-create call before the Activity's own onCreate
    getDelegate().onPreCreate(savedInstance);

    super.onCreate(savedInstance);
    getDelegate().onCreate(savedInstance);

    ALog.i(this, "%s +onCreate: %s", this, savedInstance);

    // Applied before any content is set, so the theme's orientation attribute takes effect from
    // the start.
    resolveRequestedOrientation();

    // With no account, nothing below runs, so the card reader, handler and permissions checker
    // stay null; finishing from onCreate keeps onResume from running and using them.
    if (account == null) {
      toastLong(getString(R.string.clover_account_not_found));
      finish();
    } else {
      cardReader = new CardReader(this);

      mUiHandler = new UiHandler(this);

      // A failed connect() ends the activity the same way; connectors are fetched only on the
      // success path.
      if (!mServiceConnectorManager.connect()) {
        /* This is a fatal error */
        finish();
      } else {
        mPermissionsChecker = createPermissionsChecker();

        setupComplete = false;
        setupTasks.clear();
        SetupTasks.addTasks(this, setupTasks);

        // Customer-mode state and app-switch blocking are touched only where the platform reports
        // that feature.
        if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
          mCustomerMode = CustomerMode.getState(this);
          if (isBlockAppSwitches()) {
            pauseAppSwitches();
          }
        }

        // Registering for clover and employee changes is what fills the clover, merchant and
        // employee fields; onDestroy removes both listeners.
        CloverConnector cloverConnector = mServiceConnectorManager.getConnector("clover");
        cloverConnector.addOnCloverChangedListener(this);
        EmployeeConnector employeeConnector = mServiceConnectorManager.getConnector("employee");
        employeeConnector.addOnActiveEmployeeChangedListener(this);

        ALog.i(this, "%s -onCreate", this);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  public MenuInflater getMenuInflater() {
    // The same switch appears in every content-view and menu override here: when
    // isInterceptNativeMethods is true the delegate handles the call, otherwise the platform does.
    return getDelegate().isInterceptNativeMethods() ? getDelegate().getMenuInflater() : super.getMenuInflater();
  }

  @Override
  public void setContentView(int layoutResID) {
    if (getDelegate().isInterceptNativeMethods()) {
      getDelegate().setContentView(layoutResID);
    } else {
      super.setContentView(layoutResID);
    }
  }

  @Override
  public void setContentView(View view) {
    if(getDelegate().isInterceptNativeMethods()) {
      getDelegate().setContentView(view);
    } else {
      super.setContentView(view);
    }
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
    if(getDelegate().isInterceptNativeMethods()) {
      getDelegate().setContentView(view, layoutParams);
    } else {
      super.setContentView(view, layoutParams);
    }
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
    if(getDelegate().isInterceptNativeMethods()) {
      getDelegate().addContentView(view, layoutParams);
    } else {
      super.addContentView(view, layoutParams);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    getDelegate().onConfigurationChanged(configuration);
  }

  protected void resolveRequestedOrientation() {
    TypedValue resolvedAttr = new TypedValue();
    // Resolves the theme's android:screenOrientation attribute, following references. Values of
    // SCREEN_ORIENTATION_UNSPECIFIED (-1) or higher are applied; otherwise the current orientation
    // is left as is.
    boolean resolved = getTheme().resolveAttribute(android.R.attr.screenOrientation, resolvedAttr, true);
    if (resolved && resolvedAttr.data >= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
      setRequestedOrientation(resolvedAttr.data);
    }
  }

  @Override
  public void onResume() {
    ALog.i(this, "%s +onResume", this);
    super.onResume();

    resumed = true;

    resumeTimestamp = SystemClock.elapsedRealtime();

    // A task still running from an earlier resume is cancelled, and a fresh one is built from the
    // same callable list, so every resume reruns the whole setup.
    if (setupTask != null) {
      setupTask.cancel(true);
    }
    setupTask = setupTaskCreator.create(this, setupTasks);
    setupTask.execute();

    // Registered on each resume and unregistered in onPause, so card and screen events arrive only
    // while the activity is in the foreground.
    cardReader.register(readCardReceiver);
    cardReader.register(openReaderReceiver);
    screenReceiver.register();

    ALog.i(this, "%s -onResume", this);
  }

  public <S extends ServiceConnector> S getConnector(String connectorId) {
    return mServiceConnectorManager.getConnector(connectorId);
  }

  /**
   * Get the merchant's service plan, from which supported features can be determined
   *
   * @return Returns the merchant's service plan
   */
  public ServicePlanFeatures getServicePlan() {
    return servicePlan;
  }

  public Merchant getMerchant() {
    return merchant;
  }

  public Employee getEmployee() {
    return employee;
  }

  /**
   * Get the clover
   *
   * @return Gets the clover
   */
  public Clover getClover() {
    return clover;
  }

  // executed after getting merchant, employee and clover objects
  protected boolean onSetupComplete() {
    ALog.i(this, "%s", this);
    // Dereferences merchant, so setup must have filled it. Rebuilds the service plan from its
    // modules, then refreshes the title and menu; true is the default result for overrides.
    servicePlan = new ServicePlanFeatures(merchant.getModules());

    refreshActionBar();
    return true;
  }

  @Override
  public void onPause() {
    ALog.i(this, "%s +onPause", this);

    // Clearing setupComplete means change callbacks stop refreshing until the next resume's setup
    // finishes again.
    resumed = false;
    setupComplete = false;

    if (setupTask != null) {
      setupTask.cancel(true);
    }

    cardReader.unregister(readCardReceiver);
    cardReader.unregister(openReaderReceiver);
    screenReceiver.unregister();

    // Resume AppSwitches if it's paused by this activity when the activity is finishing during paused state
    if (isBlockAppSwitches() && isFinishing()) {
      resumeAppSwitches();
    }

    super.onPause();

    ALog.i(this, "%s -onPause", this);
  }

  @Override
  protected void onDestroy() {
    ALog.i(this, "%s +onDestroy", this);

    destroyed = true;
    // Each connector is null-checked before its listener is removed, since onCreate may have
    // finished before registering it.
    CloverConnector cloverConnector = mServiceConnectorManager.get("clover");
    if (cloverConnector != null) {
      cloverConnector.removeOnCloverChangedListener(this);
    }
    EmployeeConnector employeeConnector = mServiceConnectorManager.get("employee");
    if (employeeConnector != null) {
      employeeConnector.removeOnActiveEmployeeChangedListener(this);
    }

    /* Don't forget to unbind the service */
    disconnect();

    // If the activity is destroyed while paused, resume app switch here too
    if (isBlockAppSwitches()) {
      resumeAppSwitches();
    }

    super.onDestroy();

    ALog.i(this, "%s -onDestroy", this);

    // The delegate's destroy runs after super.onDestroy, the mirror of onCreate, where the
    // delegate's pre-create call comes first.
    getDelegate().onDestroy();
  }

  protected boolean isApkDependenciesMet() {
    return true;
  }

  protected void onApkDependenciesFailed() {
    // Targets the update activity by explicit class name inside this app's own package; if that
    // class is absent, the catch falls back to a toast and a sync.
    Intent intent = new Intent().setComponent(new ComponentName(getPackageName(), "com.calvotro.common.appcompat.UpdateAppsActivity"));
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException t) {
      // No activity to handle the update: tell the user and sync instead
      Toast.makeText(this, R.string.other_applications_are_out_of_date_toast, Toast.LENGTH_LONG).show();
      sync();
    }
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Keeps the delegate's title in step with every platform title change, including those made
    // through setTitle.
    getDelegate().setTitle(title);
  }

  @Override
  public void invalidateOptionsMenu() {
    if (getDelegate().isInterceptNativeMethods()) {
      getDelegate().invalidateOptionsMenu();
    } else {
      super.invalidateOptionsMenu();
    }
  }

  @Override
  public void onServiceConnected(ServiceConnector connector) {
    ALog.d(this, "%s service connected: %s", this, connector);
  }

  /* When the app looses connection to the Services, this is how it knows that it should finish() or reconnect */
  @Override
  public void onServiceDisconnected(ServiceConnector connector) {
    ALog.i(this, "%s %s", this, connector);
    // remove old handler messages
    mUiHandler.removeMessages(0);
    // The dropped connector is removed from the manager before deciding whether to retry.
    mServiceConnectorManager.removeConnector(connector);
    // With mServiceBindAttempts at 5 the activity finishes. Below that, message 0 goes out after
    // 2000 ms and UiHandler resets state and reruns setup; removing older 0 messages first keeps
    // at most one retry pending.
    if (isFinishing() || destroyed || mServiceBindAttempts >= 5) {
      finish();
    } else {
      Message message = mUiHandler.obtainMessage(0);
      mUiHandler.sendMessageDelayed(message, 2000);
    }
  }

  public void disconnect() {
    mServiceConnectorManager.disconnect();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home goes to the onHomePressed hook; other item ids are used as ordinals into
    // MenuBuilder.OptionsMenu, so ids must match enum positions.
    if (item.getItemId() == android.R.id.home) {
      onHomePressed();
    } else {
      try {
        // An id outside the enum range throws ArrayIndexOutOfBoundsException, which is caught
        // below and only logged as "Menu option not found"; for example, id 1000 or -1 does
        // nothing.
        MenuBuilder.OptionsMenu menuId = MenuBuilder.OptionsMenu.values()[item.getItemId()];
        switch (menuId) {
        case refresh:
          systemWideRefresh();
          break;
        case setup:
          onSetupOptionsItemSelected();
          break;
        case printer_error:
          startActivity(Utils.createIntent("com.calvotro.intent.action.START_PRINT_QUEUE"));
          break;
        case connection_state:
          // A failure to open diagnostics is swallowed silently, unlike the other actions, whose
          // ActivityNotFoundException is logged below.
          try {
            startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP_DIAGNOSTICS"));
          } catch (Exception ignored) {
          }
          break;
        case help:
          startActivity(Utils.createIntent("com.calvotro.intent.action.START_HELP"));
          break;
        case exit:
          showDialog(DisableSelfServiceDialogFragment.newInstance());
          break;
        case user_logout:
          logout();
          break;
        default:
          break;
        }
      } catch (ActivityNotFoundException anf) {
        ALog.e(this, "Unable to start activity");
      } catch (NullPointerException npe) {
        ALog.e(this, "Menu option unavailable");
      } catch (ArrayIndexOutOfBoundsException aioobe) {
        ALog.d(this, "Menu option not found");
      }
    }

    // super is called for every item, home included, and its result is returned.
    return super.onOptionsItemSelected(item);
  }

  //override onSetupOptionsItemSelected to provide activity specific functionality.
  protected void onSetupOptionsItemSelected() {
    Launch.startSetup(this, null);
  }

  public void showDialog(DialogFragment newFragment) {
    // Keeps at most one dialog tagged "dialog": any earlier one is removed in the same transaction
    // that shows the new fragment.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }

    newFragment.show(ft, "dialog");
  }

  public void logout() {
    // Only an employee with a PIN is logged out; with no employee or a null PIN, this does
    // nothing.
    if (employee != null && employee.getPin() != null) {
      EmployeeConnector employeeConnector = mServiceConnectorManager.getConnector("employee");
      employeeConnector.logout(new EmployeeConnector.EmployeeCallback<Void>());
    }
  }

  protected void toastLong(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }

  /*
   * Refreshes the app menu items once clover, merchant and employee are available.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = true;

    // Until the stored menu, clover, merchant and employee all exist, this returns true without
    // calling super or touching the menu.
    if ( mAppMenu != null && clover != null && merchant != null && employee != null ) {
      // Items are updated against the currently focused view, then the user check runs and the
      // subclass hook gets the stored menu.
      MenuBuilder.updateMenuItems(mAppMenu, clover, getCurrentFocus());
      showUser();
      onMenuRefreshed(mAppMenu);
      result = super.onPrepareOptionsMenu(menu);
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = true;

    // The menu is built and kept only once all three objects exist; before that, nothing is added,
    // and refreshActionBar's invalidateOptionsMenu asks for it again later.
    if (clover != null && merchant != null && employee != null) {
      mAppMenu = menu;

      createMenuBuilder().build(mAppMenu);
      result = super.onCreateOptionsMenu(menu);
    }

    return result;
  }

  protected void onMenuRefreshed(Menu menu) {
  }

  protected void onDeviceSelectorMenuRefreshed(MenuItem spinnerItem, MenuItem oldDeviceSelectorMenuItem) {
    // by default, delegate to MenuBuilder's default device selector listener
    MenuBuilder.defaultDeviceSelectorMenuItemListener.onMenuItemRefreshed(spinnerItem, oldDeviceSelectorMenuItem);
  }

  protected boolean isDeviceSelectorEnabled() {
    //Customize activity to enable spinner selector.
    return false;
  }

  protected Drawable getTestModeActionBarBackground() {
    return getResources().getDrawable(R.drawable.testmode);
  }

  protected Drawable getActionBarBackground() {
    // Reads the theme's actionBarBackground attribute; the TypedArray is recycled only after the
    // drawable is taken out of it.
    final TypedArray actionbarBackgroundMdpiLdpi = getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarBackground });
    Drawable drawable = actionbarBackgroundMdpiLdpi.getDrawable(0); // Drawable0 refers to the first element inside the attribute
    actionbarBackgroundMdpiLdpi.recycle();

    // A theme without that attribute yields null, so a fixed solid dark drawable is used instead.
    if (drawable == null) {
      drawable = getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo);
    }

    return drawable;
  }

  private void showUser() {
    // Skipped under Platform.isClover() or self-service; clover is dereferenced, and
    // onPrepareOptionsMenu ensures it is set before calling.
    if (Platform.isClover() || clover.isSelfServiceEnabled()) {
      return;
    }

    //Check if Employee is NULL
    if ( employee == null ) {
      // No employee sends the user to PIN login.
      startPinLoginActivity();
    } else if ( employee.getPin() != null ) {
      // An employee with a PIN means login is done, so a login dialog still open under that tag is
      // dismissed.
      final Fragment frag = getFragmentManager().findFragmentByTag("EmployeeLoginDialogFragment");
      if (frag != null && frag instanceof DialogFragment) {
        final DialogFragment dialog = (DialogFragment) frag;
        dialog.dismiss();
      }
    }
  }

  /*
  * Force a sync and start the engine's scheduled task.
  */
  public void systemWideRefresh() {
    sync();
    // The intent is limited to the engine package, so only a service in that package can be
    // started.
    Intent startIntent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
    startService(startIntent);
  }

  /**
   * Set appropriate background depending the system is running in TestMode or not.
   */
  public void updateTestModeDisplay() {
    final ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      // While clover reports testing, the test-mode drawable replaces the background; otherwise
      // the themed or fallback background is restored.
      boolean isTestMode = clover.isTesting();
      if (isTestMode) {
        actionBar.setBackgroundDrawable(getTestModeActionBarBackground());
      } else {
        actionBar.setBackgroundDrawable(getActionBarBackground());
      }
    }
  }

  protected void refreshActionBar() {
    // The suffix is added to getTitle() and set on the action bar and delegate, never back on the
    // activity, so repeated calls do not stack it. For example, "Orders" with suffix " (Test)"
    // shows "Orders (Test)".
    String title = getTitle().toString();

    if (clover != null) {
      title = title + clover.getTitleSuffix();

      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        getActionBar().setTitle(title);
      }

      getDelegate().setTitle(title);
    }

    updateTestModeDisplay();
    // Without a stored menu, invalidating makes the platform call onCreateOptionsMenu again; with
    // one, its items are updated directly.
    if(mAppMenu == null) {
      invalidateOptionsMenu();
    } else {
      MenuBuilder.updateMenuItems(mAppMenu, clover, getCurrentFocus());
    }
  }

  protected void onHomePressed() {
    /* Please override and customize these */
  }

  protected void onCardReaderConnected() {
  }

  protected void onCardReaderDisconnected() {
  }

  /**
   * Screen-off counts as losing the reader: status becomes DISCONNECTED, the hook runs and the
   * menu is refreshed. Screen-on leaves the status alone until a card event.
   */
  private final ScreenReceiver screenReceiver = new ScreenReceiver(this) {
    @Override
    protected void onScreenOff() {
      cardReaderStatus = CardReaderStatus.DISCONNECTED;
      onCardReaderDisconnected();
      invalidateOptionsMenu();
    }

    @Override
    protected void onScreenOn() {
    }
  };

  /**
   * A successful read and an empty read both count as the reader being present; a read failure
   * leaves the status unchanged.
   */
  private final CardReader.CardReadReceiver readCardReceiver = new CardReader.CardReadReceiver() {
    @Override
    protected void onReadCardSuccess(ReadCardResult readCardResult) {
      cardReaderStatus = CardReaderStatus.CONNECTED;
      onCardReaderConnected();
      invalidateOptionsMenu();
    }

    @Override
    protected void onReadCardFailure(final int resultCode, final String data) {
    }

    @Override
    protected void onReadCardEmpty() {
      cardReaderStatus = CardReaderStatus.CONNECTED;
      onCardReaderConnected();
      invalidateOptionsMenu();
    }
  };

  /**
   * A failed open or a close marks the reader DISCONNECTED; a successful open changes nothing, and
   * the status turns CONNECTED only after a read.
   */
  private final CardReader.OpenReaderReceiver openReaderReceiver = new CardReader.OpenReaderReceiver() {
    @Override
    protected void onOpenReaderSuccess() {
      // NOOP on success
    }

    @Override
    protected void onOpenReaderFailure() {
      cardReaderStatus = CardReaderStatus.DISCONNECTED;
      onCardReaderDisconnected();
      invalidateOptionsMenu();
    }

    @Override
    protected void onReaderClose() {
      cardReaderStatus = CardReaderStatus.DISCONNECTED;
      onCardReaderDisconnected();
      invalidateOptionsMenu();
    }
  };

  public void sync() {
    Bundle args = new Bundle();
    // Manual plus expedited extras ask the sync framework to run at once rather than on its own
    // schedule.
    args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

    // Each authority is requested separately for the merchant account; only the app updater
    // authority uses a separate account built from a fixed name and type.
    ContentResolver.requestSync(account, "com.calvotro.inventory", args);
    ContentResolver.requestSync(account, "com.calvotro.merchants", args);
    ContentResolver.requestSync(account, "com.calvotro.orders", args);
    ContentResolver.requestSync(account, "com.calvotro.roles", args);
    ContentResolver.requestSync(account, "com.calvotro.entitlements", args);
    ContentResolver.requestSync(account, "com.calvotro.apps", args);

    // App updater sync.
    ContentResolver.requestSync(new Account("App Updater", "com.calvotro.appupdater.account"),
        "com.calvotro.appupdater.apps", args);

    ContentResolver.requestSync(account, "com.calvotro.merchant.devices", args);
    ContentResolver.requestSync(account, "com.calvotro.terminal.emv.config", args);
    ContentResolver.requestSync(account, "com.calvotro.sync_settings", args);
    ContentResolver.requestSync(account, "com.calvotro.settings", args);
    ContentResolver.requestSync(account, "com.calvotro.v3.merchant", args);
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    ALog.i(this, "%s employee changed: %s", this, employee);
    // A null employee does not clear the field; it only triggers PIN login when
    // Platform.isClover() is false.
    if (employee == null) {
      if (!Platform.isClover()) {
        startPinLoginActivity();
      }
    } else {
      this.employee = employee;

      if (setupComplete && !isFinishing() && !stopped) {
        refreshActionBar();
      }
    }

    if (employee != null) {
      // The checker is fetched on the main thread before the task starts, and notifyStartChecking
      // runs there too, in onPreExecute.
      final PermissionsChecker permissionsChecker = getPermissionsChecker();

      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected void onPreExecute() {
          super.onPreExecute();
          permissionsChecker.notifyStartChecking();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
          // The access check runs off the main thread; the wider permission check runs only when
          // access is granted and setup is already complete.
          boolean checkResult =
              permissionsChecker.checkAccessPermission(CommonActivity.this, getAccount(), employee);

          if (checkResult && isSetupComplete()) {
            permissionsChecker.checkPermissions(CommonActivity.this, getAccount(), employee);
          }
          return checkResult;
        }

        @Override
        protected void onPostExecute(Boolean allowAccess) {
          // Denied access finishes the activity, with a toast only if it is still resumed. Granted
          // access notifies listeners only if setup is complete by the time the task ends.
          if (!allowAccess) {
            if (isActivityResumed()) {
              Toast.makeText(CommonActivity.this,
                  R.string.you_do_not_have_permission_to_use_this_app, Toast.LENGTH_SHORT).show();
            }
            finish(); // finish activity
          } else {
            // no issues - let anyone listening know that the permission checks are complete
            if (isSetupComplete()) {
              permissionsChecker.notifyChecked();
            }
          }
        }
      }.execute();
    }
  }

  @Override
  public void onCloverChanged(Clover clover) {
    ALog.i(this, "%s clover changed: %s", this, clover);
    this.clover = clover;
    // clover changed does not trigger onSetupComplete
    merchant = clover.getMerchant();
    servicePlan = new ServicePlanFeatures(merchant.getModules());

    if (setupComplete && !isFinishing() && !stopped) {
      refreshActionBar();
    }
  }

  public void openCashDrawer() {
    // Uses the merchant's own account rather than the account field, so merchant must already be
    // set; print below has the same requirement.
    CashDrawer.open(this, merchant.getAccount());
  }

  public void print(PrintJob printJob) {
    printJob.print(this, merchant.getAccount());
  }

  // TODO: rename to popFragment
  public void dismissFragment() {
    dismissFragment(null);
  }

  public void dismissFragment(EditText dismissedView) {
    //if view is a edit text hide the keyboard.
    if (dismissedView != null) {
      KeyboardHelper khelper = new KeyboardHelper(this);
      khelper.hideKeyboard(dismissedView);
    }

    // The top fragment is flagged dismissed before the pop; showTopFragment then drops it from the
    // list and shows the new top.
    Fragment fr = getTopFragment();
    if (fr != null && fr instanceof CommonFragment) {
      ((CommonFragment) fr).setDismissed();
    }
    // popBackStack is asynchronous, so the list update and the show below are issued before the
    // pop actually runs.
    getFragmentManager().popBackStack();
    showTopFragment();
  }

  public void dismissFragmentsByType(Class fragClass, boolean includeDismissedFragment) {
    boolean rc = true;
    // The tag is the class's simple name, matching the default tags stackFragment uses; an entry
    // pushed with a custom tag is not found by this lookup.
    String tag = fragClass.getSimpleName();

    android.app.FragmentManager fm = getFragmentManager();
    // Inclusive also pops the matching entry; with flag 0, pops stop just above it, and a later
    // pass that finds nothing more to pop returns false and ends the loop.
    int flag = includeDismissedFragment ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0;
    while (rc) {
      rc = fm.popBackStackImmediate(tag, flag);
      if (rc) {
        // also remove the fragments from mFragmentList
        while (!mFragmentList.isEmpty()) {
          Fragment fr = mFragmentList.peekLast();
          if (!(getFragmentTag(fr)).equals(tag)) {
            mFragmentList.removeLast();
          } else if (includeDismissedFragment) {
            mFragmentList.removeLast();
            break;
          } else {
            break;
          }
        }
      }
    }
  }

  public void dismissAllFragments() {
    boolean rc = true;
    android.app.FragmentManager fm = getFragmentManager();
    while (rc) {
      // Pops one entry at a time until the back stack is empty, then clears the list to match.
      rc = fm.popBackStackImmediate();
      ALog.d(this, "%s dismissAllFragments popBackStackImmediate: %s", getClass().getSimpleName(), rc);
    }
    mFragmentList.clear();
  }

  public void stackFragment(Fragment f, int viewId) {
    stackFragment(f, viewId, null);
  }

  // TODO: rename to pushFragment
  public void stackFragment(Fragment f, int viewId, String tag) {
    int size = mFragmentList.size();
    // Every fragment already in the list is hidden in one transaction before the new one is added,
    // so only the newest stays visible.
    if (size > 0) {
      // hide the top view
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      for (Fragment fr : mFragmentList) {
        ft.hide(fr);
      }
      ft.commit();
    }
    if (tag == null) {
      // Without a tag, the simple class name serves as both the back-stack entry name and the
      // fragment tag.
      tag = getFragmentTag(f);
    }
    // The back-stack entry lets back or popBackStack undo the add, and the list append keeps
    // mFragmentList in step with it.
    FragmentTransaction ft = getFragmentManager().beginTransaction().addToBackStack(tag);
    // Add so does not overlap
    ft.add(viewId, f, tag);
    ft.commit();
    // add to the fragment list array
    mFragmentList.add(f);

    if (LogConfig.DEBUG) {
      ALog.d(this, "%s stackFragment added: %s", getClass().getSimpleName(), tag);
      for (Fragment fr : mFragmentList) {
        ALog.d(this, "%s stackFragment fragment stack: %s", getClass().getSimpleName(), getFragmentTag(fr));
      }
    }
  }

  /**
   * Convenience method for showing the top fragment
   */
  private void showTopFragment() {
    // Drops the last list entry, the fragment just popped, then shows the new last one. With a
    // single entry, the list ends empty and nothing is shown.
    if (!mFragmentList.isEmpty()) {
      Fragment f = mFragmentList.removeLast();
      if (LogConfig.DEBUG) {
        ALog.d(this, "%s showTopFragment removed: %s", getClass().getSimpleName(), getFragmentTag(f));
        for (Fragment fr : mFragmentList) {
          ALog.d(this, "%s showTopFragment fragment stack: %s", getClass().getSimpleName(), getFragmentTag(fr));
        }
      }
    }
    if (!mFragmentList.isEmpty()) {
      Fragment f = mFragmentList.getLast();
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.show(f);
      ft.commit();
    }
  }

  public Fragment getTopFragment() {
    return (!mFragmentList.isEmpty()) ? mFragmentList.peekLast() : null;
  }

  private String getFragmentTag(Fragment f) {
    // Tags come from the simple class name, so two fragments of the same class share one tag.
    return f.getClass().getSimpleName();
  }

  @Deprecated
  // use stackFragment
  public void showFragment(Fragment f) {
  }

  public Account getAccount() {
    return account;
  }

  public String getMerchantId() {
    String id = null;
    // A non-empty merchant id from the auth result wins; otherwise the merchant object's id is
    // used, or null if neither is available.
    if (mAuthResult != null) {
      String mid = mAuthResult.merchantId;
      if (!TextUtils.isEmpty(mid)) {
        id = mid;
      }
    }
    if (id == null) {
      id = merchant != null ? merchant.getId() : null;
    }
    return id;
  }

  public boolean isSetupComplete() {
    return setupComplete;
  }

  /*
   * Logging & analytics in onStart and onStop
   */
  private long startTime = 0;
  @Override
  protected void onStart() {
    super.onStart();
    // Wall-clock start of the visible period; onStop reports the difference as a timing.
    startTime = System.currentTimeMillis();
    // Analytics runs only when the application reports both a secure system and analytics turned
    // on.
    if (isSystemSecure() && isAnalytics()) {
      EasyTracker.getInstance(this).activityStart(this);
    }

    // Check what internal customer mode requires
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      IntentFilter intentFilter = new IntentFilter("clover.intent.action.CUSTOMER_MODE");
      // Registered here and unregistered in onStop under the same feature check, so each register
      // is paired with an unregister.
      registerReceiver(mCustomerModeReceiver, intentFilter);
    }

    stopped = false;
  }

  private BroadcastReceiver mCustomerModeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final CustomerMode.State customerMode = CustomerMode.getStateFromIntent(intent);
      if (mCustomerMode != customerMode) {
        mCustomerMode = customerMode;
        onCustomerModeChanged(mCustomerMode);
      }
    }
  };

  @Override
  protected void onStop() {
    // Runtime is the gap since onStart in milliseconds. For example, a start at 1000 and a stop at
    // 6500 sends 5500 as the ACTIVITY_VISIBLE timing for this package, labelled with the activity
    // class.
    long runTime = System.currentTimeMillis() - startTime;
    if (isSystemSecure() && isAnalytics()) {
      EasyTracker.getInstance(this).activityStop(this);
      EasyTracker.getInstance(this).send(
        MapBuilder.createTiming(getPackageName(), runTime, TimingName.ACTIVITY_VISIBLE.name(), this.getClass().getName())
          .build());
    }

    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      unregisterReceiver(mCustomerModeReceiver);
    }

    super.onStop();

    // stopped is set only after super.onStop, and the delegate is told last.
    stopped = true;

    getDelegate().onStop();
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  public void onBackPressed() {
    // After the platform pops the back stack or finishes, the list's top is dropped and the next
    // one shown, as dismissFragment does.
    super.onBackPressed();
    showTopFragment();
  }

  @Override
  public void onAlertDialogFragmentButtonClick(int id, String tag, int which) {
  }

  @Override
  public void onAlertDialogFragmentListClick(int id, String tag, int which) {
  }

  @Override
  public void onAlertDialogFragmentDismiss(int id, String tag) {
  }

  public boolean isActivityResumed() {
    return resumed;
  }

  public boolean isActivityStopped() {
    return stopped;
  }

  public boolean isActivityDestroyed() {
    return destroyed;
  }

  public interface OnSetupCompleteListener {
    void onSetupComplete();
  }

  void addOnSetupCompleteListener(OnSetupCompleteListener listener) {
    mOnSetupListeners.add(listener);
  }

  void removeOnSetupCompleteListener(OnSetupCompleteListener listener) {
    // A null listener or an empty list is ignored; List.remove drops only the first equal entry.
    if (mOnSetupListeners != null
      && !mOnSetupListeners.isEmpty()
      && listener != null) {
      mOnSetupListeners.remove(listener);
    }
  }

  void startPinLoginActivity() {
    try {
      // Implicit action intent; when nothing handles it, the failure is only logged.
      Intent intent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN");
      startActivity(intent);
    } catch (ActivityNotFoundException anf) {
      ALog.w(this, "startPinLoginActivity ActivityNotFoundException");
    }
  }

  public boolean isAnalytics() {
    // Both analytics flags come from the application object, which has to be a CommonApplication
    // for the cast to succeed.
    CommonApplication app = (CommonApplication)getApplication();
    return app.isAnalytics();
  }

  public boolean isSystemSecure() {
    CommonApplication app = (CommonApplication)getApplication();
    return app.isSystemSecure();
  }

  protected void onSetupCompleteActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Extras are logged with their count when present; the result is stored whether or not data is
    // null.
    if ((data == null) || (data.getExtras() == null)) {
      ALog.i(this, "%s requestCode:%d resultCode:%d", this, requestCode, resultCode);
    } else {
      Bundle extras = data.getExtras();
      int count = extras.size();
      ALog.i(this, "%s requestCode:%d resultCode:%d, data(%s)%s", this, requestCode, resultCode, count, extras.toString());
    }
    activityResultData = data;
    activityResultRequestCode = requestCode;
    activityResultResultCode = resultCode;
  }

  protected void onCustomerModeChanged(CustomerMode.State customerMode) {
  }

  /**
   * Use CustomerMode if the platform supports it, otherwise fall back to a portrait Clover check
   */
  public boolean isCustomerMode() {
    boolean ret = false;

    // Where the feature exists, the live state is read on every call rather than the cached
    // mCustomerMode. Otherwise portrait orientation under Platform.isClover() counts as customer
    // mode, and anything else is false.
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      // Check what internal customer mode requires
      ret = CustomerMode.getState(this) == CustomerMode.State.ENABLED;
    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && Platform.isClover()) {
      ret = true;
    }

    return ret;
  }

  @Override
  public void finish() {
    super.finish();

    ALog.i(this, "%s finish", this);
  }

  /**
   * Default answers read by createMenuBuilder; subclasses override these to hide refresh or help.
   */
  public boolean isShowRefresh() {
    return true;
  }

  public boolean isShowHelp() {
    return true;
  }

  public boolean isRequiresEmployee() {
    return true;
  }

  /**
   * @return whether the activity should pause all app switches while it is opened,
   *  or resume it after the activity is finished
   */
  public boolean isBlockAppSwitches() {
    // Defaults to false, so the pause and resume calls in onCreate, onPause and onDestroy stay
    // inactive unless a subclass overrides this.
    return false;
  }

  /**
   * Pause the app switches through ActivityManagerNative, if available
   */
  protected void pauseAppSwitches() {
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      try {
        Object activityManagerNative = getActivityManagerNative();
        if (activityManagerNative != null) {
          // Reflection looks up stopAppSwitches on the object from getActivityManagerNative and
          // calls it; any failure is logged with its message or class name and ignored.
          Method pauseAppSwitches = activityManagerNative.getClass().getMethod("stopAppSwitches");
          pauseAppSwitches.invoke(activityManagerNative);
        }
      } catch (Exception e) {
        ALog.i(this, "%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
      }
    }
  }

  /**
   * Resume the app switches through ActivityManagerNative, if available
   */
  protected void resumeAppSwitches() {
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      try {
        Object activityManagerNative = getActivityManagerNative();
        if (activityManagerNative != null) {
          // Same reflective path as pauseAppSwitches, calling resumeAppSwitches; it is reached
          // from both onPause and onDestroy.
          Method resumeAppSwitches = activityManagerNative.getClass().getMethod("resumeAppSwitches");
          resumeAppSwitches.invoke(activityManagerNative);
        }
      } catch (Exception e) {
        ALog.i(this, "%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
      }
    }
  }

  private Object getActivityManagerNative() {
    try {
      // The class is loaded by name and its static getDefault is invoked; the receiver argument is
      // ignored for a static method. Any failure to load or invoke returns null.
      Class<?> clazz = getClassLoader().loadClass("android.app.ActivityManagerNative");

      Method getDefault = clazz.getMethod("getDefault");

      return getDefault.invoke(clazz);
    } catch (ClassNotFoundException e) {
      ALog.i(this, "No Such Class Found Exception%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
    } catch (Exception e) {
      ALog.i(this, "General Exception occurred%s", (e.getMessage() != null) ? e.getMessage() : e.getClass().getName());
    }

    return null;
  }

  public MenuBuilder createMenuBuilder() {
    // Starts from the default built for the current clover, which must be non-null;
    // onCreateOptionsMenu checks this before calling.
    MenuBuilder menuBuilder = MenuBuilder.createDefaultFromClover(this, clover);
    if (printStatus != null) {
      menuBuilder.showPrintStatus(printStatus);
    }
    if (isDeviceSelectorEnabled()) {
      menuBuilder.enableDeviceSelector(true, new MenuBuilder.MenuItemListener() {
        @Override
        public void onMenuItemRefreshed(MenuItem spinnerItem, MenuItem selectableListItem) {
          CommonActivity.this.onDeviceSelectorMenuRefreshed(spinnerItem, selectableListItem);
        }
      }, R.menu.device_selector_menu_item);
    }
    menuBuilder.showRefresh(isShowRefresh());
    // The employee name appears only outside Platform.isClover(), outside self-service, and for an
    // employee with a PIN.
    if (!Platform.isClover()
      && !clover.isSelfServiceEnabled()) {
      if ( employee != null && employee.getPin() != null) {
        menuBuilder.showUserName(employee.getName());
      }
    }
    // Self-service shows Exit instead of Help; Help also needs isShowHelp(), which is true by
    // default.
    if (clover.isSelfServiceEnabled()) {
      menuBuilder.showExit(true);
    } else if (isShowHelp()) {
      menuBuilder.showHelp(true);
    }
    return menuBuilder;
  }

  public CommonActivityDelegate getDelegate() {
    // A null delegate is lazily replaced by CommonActivityDelegate.Stub, so callers never receive
    // null.
    if (mActivityDelegate == null) {
      mActivityDelegate = CommonActivityDelegate.Stub;
    }

    return mActivityDelegate;
  }

  private CommonActivityDelegate mActivityDelegate;

  protected PermissionsChecker createPermissionsChecker() {
    // Called once in onCreate after a successful connect; subclasses can return their own checker.
    return new PermissionsChecker();
  }

  public PermissionsChecker getPermissionsChecker() {
    return mPermissionsChecker;
  }

  @Override
  public String toString() {
    // Identity-hash form, for example "@1a2b3c", used as the activity label in the log lines here.
    return "@" + Integer.toHexString(hashCode());
  }

  public ServiceLocator getServiceLocator() {
    CommonApplication app = (CommonApplication)getApplication();
    return app.getServiceLocator();
  }

  /**
   * Static, holding only a weak reference, so a pending delayed message does not keep a destroyed
   * activity in memory.
   */
  private static class UiHandler extends Handler {
    private final WeakReference<CommonActivity> mActivity;

    public UiHandler(CommonActivity activity) {
      mActivity = new WeakReference<CommonActivity>(activity);
    }

    /* Reset state and rerun setup after a service disconnect */
    @Override
    public void handleMessage(Message msg) {
      CommonActivity activity = mActivity.get();
      if (activity == null || activity.isFinishing() || activity.destroyed) {
        return; // activity is null or destroyed
      }

      // Clover, employee and auth result are cleared and the counter raised, so each rerun counts
      // toward the limit of five; merchant and service plan keep their old values.
      activity.employee = null;
      activity.clover = null;
      activity.mAuthResult = null;
      activity.setupComplete = false;
      activity.mServiceBindAttempts++;

      // Any running setup task is cancelled and a new one built and executed, exactly as onResume
      // does.
      if (activity.setupTask != null) {
        activity.setupTask.cancel(true);
      }
      activity.setupTask = activity.setupTaskCreator.create(activity, activity.setupTasks);
      activity.setupTask.execute();
    }
  }

  /** Asks the customer to hand the device back to the merchant, with the given instruction text. */
  public void showReturnToMerchantDialog(int instructionResId) {
    // Goes through showDialog, so it replaces any dialog currently tagged "dialog".
    showDialog(com.calvotro.sdk.fragment.ReturnToMerchantDialogFragment.newInstance(instructionResId));
  }
}
