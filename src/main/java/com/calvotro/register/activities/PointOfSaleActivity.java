/*
 * Runs the register's point-of-sale screen: it keeps one open order, shows the inventory grid with
 * the order panels beside it, and turns card reads, taps and settings into payments,
 * pre-authorizations, discounts, receipts and new orders. Card reads arrive through
 * cardReadReceiver or the ordered-broadcast receiver and go to SwipeConfirmDialogFragment. The
 * dialog calls back onConfirmPay or onConfirmPreAuth, which launch the pay or auth activity for a
 * result that onActivityResult records. Settings readers polled by mSettingsMonitor set the fast
 * pay and pre-auth flags that decide which panels and swipe actions are offered. Whenever an order
 * is finished, saved, deleted or replaced, createOrder with mOnOrderCreatedListener rebuilds the
 * views and broadcasts the new order id.
 */
package com.calvotro.register.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.CommonNavigationView;
import com.calvotro.common.authorizations.create.CreateAuthRequest;
import com.calvotro.common.base.Customer;
import com.calvotro.common.cardreader.CardRead;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.util.Constants;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Launch;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.CheckPermissionTask;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.PayActivityIntent;
import com.calvotro.common2.PermissionsChecker;
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.orders.AddItemFragment;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.OrderHeaderFragment;
import com.calvotro.common2.orders.SubtotalFragment;
import com.calvotro.common2.orders.TotalFragment;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.StationSwiping;
import com.calvotro.core.CardType;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.register.PreAuthStringFormattingUtils;
import com.calvotro.register.R;
import com.calvotro.register.RegisterPreAuthAnalytics;
import com.calvotro.register.fragments.confirm.OnPaymentConfirmListener;
import com.calvotro.register.fragments.confirm.SwipeConfirmDialogFragment;
import com.calvotro.register.fragments.orders.DiscountLineItemFragment;
import com.calvotro.register.fragments.orders.FastPayFragment;
import com.calvotro.register.fragments.orders.InventoryGridFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragment;
import com.calvotro.register.fragments.orders.LineItemModifiersFragmentOldDesign;
import com.calvotro.register.fragments.orders.OrderTitleFragment;
import com.calvotro.register.fragments.orders.OrderTypesFragment;
import com.calvotro.register.fragments.orders.PayFragment;
import com.calvotro.register.fragments.orders.PreAuthFragment;
import com.calvotro.register.fragments.orders.RegisterOrderListFragment;
import com.calvotro.register.fragments.orders.RemoveOrderDiscountFragment;
import com.calvotro.register.services.CardSwipePlugins.IDTech.SecureMagII;
import com.calvotro.register.settings.FastPaySettingsReader;
import com.calvotro.register.settings.PreAuthSettingsReader;
import com.calvotro.register.settings.SettingsMonitor;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Roles;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The activity implements the listener interfaces of the fragments and dialogs it hosts, so the
 * inventory grid, the modifiers panel, the pay and pre-auth panels, the swipe confirmation and the
 * discount picker all report back through methods of this class rather than holding their own
 * order logic.
 */
public class PointOfSaleActivity extends BaseRegisterActivity implements AlertDialogFragment.AlertDialogFragmentListener,
    AddItemFragment.Listener,
    OnPaymentConfirmListener, InventoryGridFragment.OnItemSelectListener,
    LineItemModifiersFragment.Listener,
    PayFragment.OnActionListener,
    PreAuthFragment.OnInteractionListener,
    RemoveOrderDiscountFragment.RemoveOrderDiscountsInterface {

  // Cardreader vars
  private CardRead cardRead;
  /**
   * cardRead remembers which read uuids were already handled, so onReadCardSuccess can drop
   * repeats. cardReader delivers reads to cardReadReceiver only while registerCardReadReceiver has
   * registered it, that is from onSetupComplete until onPause.
   */
  private CardReader cardReader;

  /**
   * Stays true until the first onOrderLoaded finishes its one-time work: applying a customer from
   * the launch extras and configuring the card swiper. onSetupComplete also checks it before
   * reading the ORDER_NEW extra and creating mHandler.
   */
  private boolean mInit = true;
  /**
   * Request codes that onActivityResult dispatches on. PAY covers the pay activity, DISCOUNT
   * covers the passcode asked for in a discount-only launch, ADD_DISCOUNT covers the passcode
   * asked for from the header action, and PRE_AUTH covers the auth request.
   */
  private static final int PAY_REQUEST_CODE = 1;
  private static final int DISCOUNT_REQUEST_CODE = 100;
  private static final int ADD_DISCOUNT_REQUEST_CODE = 103;
  private static final int PRE_AUTH_REQUEST_CODE = 104;
  /**
   * Decides whether a card read may offer payment, pre-auth or both. Its pre-auth flag is pushed
   * in from onPreAuthSettingsRead, and every swipe path asks it before showing a confirmation
   * dialog.
   */
  private PayActionState mPayActionState;

  // Fragments
  private OrderHeaderFragment mOrderHeaderFragment;
  /**
   * Only the landscape branch of initViews looks these up, on its first inflation. In portrait
   * they can stay null, so each direct use checks for null, and hideShowFragments skips null
   * entries.
   */
  private RegisterOrderListFragment mRegisterOrderListFragment;
  private PayFragment mPayFragment;
  private FastPayFragment mFastPayFragment;
  private SubtotalFragment mSubtotalFragment;
  private TotalFragment mTotalFragment;
  private PreAuthFragment mPreAuthFragment;
  private OrderTypesFragment mOrderTypesFragment;

  /**
   * Set by startPreAuth and cleared once handleLastPreAuthResult has reported its success or
   * failure. This way each pre-auth result is announced once.
   */
  private CreateAuthRequest mLastCreateAuthRequest;
  /**
   * Written by onActivityResult for PRE_AUTH_REQUEST_CODE and read by handleLastPreAuthResult. It
   * is put back to RESULT_CANCELED only after a success has been reported.
   */
  private int mLastCreateAuthResultCode = Activity.RESULT_CANCELED;
  /**
   * Kept so that saveAndCreateOrder can dismiss it before a new order starts. Its undo action
   * voids a pre-auth of whatever order is current, so it must not stay up past the order it
   * announced.
   */
  private Snackbar mPreAuthSnackbar;

  // Fast pay popup vars
  private Handler mHandler;
  /**
   * The pending auto-dismiss of the fast pay change popup. It is kept so that a new popup, or a
   * refund tap, can cancel the old timer before scheduling its own.
   */
  private Runnable mFastPayPopupWindowRunnable;

  /**
   * Holds the fast pay and pre-auth settings readers added in onCreate. It is polled from
   * onCloverChanged and from onSetupComplete, and each reader reports back through the matching
   * on...SettingsRead method.
   */
  private SettingsMonitor mSettingsMonitor;
  /**
   * Guards registerCardReadReceiver so the receiver is never registered or unregistered twice.
   */
  private boolean cardReaderRegistered = false;
  /**
   * Set when the pay activity returns RESULT_OK and cleared whenever a new order is created or
   * loaded. While it is set, updateFragments leaves the order panels alone and onResume sends no
   * build-start broadcast.
   */
  private boolean mOrderComplete;
  private boolean mFastPayEnabled = false;
  /**
   * Holds the combined result from onPreAuthSettingsRead: the setting, the service plan and
   * gateway tip-adjust support must all be on. It is not the raw setting alone.
   */
  private boolean mIsPreAuthSettingEnabled = false;
  private boolean mIsTipAdjustSupported = false;
  private boolean mIsShowAddAuthToOrder = false;
  /**
   * Default pre-auth amount from settings, in the same long units as order amounts. It is used as
   * the amount of every CreateAuthRequest and is passed to each swipe confirmation dialog.
   */
  private long mDefaultPreAuthAmount = 0;
  /**
   * Non-null exactly while the receiver is registered. registerSecureBoardReceiver and
   * unregisterSecureBoardReceiver keep that pairing.
   */
  private BroadcastReceiver secureBoardReceiver;
  private RegisterPreAuthAnalytics mPreAuthAnalytics;

  /**
   * A card swipe result receiver.
   */
  private final CardReader.CardReadReceiver cardReadReceiver = new CardReader.CardReadReceiver() {
    /**
     * Called by the {@link com.calvotro.common.cardreader.CardReader} when a card has been
     * successfully swiped
     * @param result The result of the card read.
     */
    @Override
    protected void onReadCardSuccess(ReadCardResult result) {
      // setProcessed returns false for a uuid that was already handled, so a read delivered twice
      // produces only one dialog.
      if (!cardRead.setProcessed(result.uuid)) {
        ALog.e(this, "Attempt to re-process card read, dropping", result);
        return;
      }

      // The card type comes from the leading digits of the masked track data. Gift cards are left
      // alone here, so a gift card swipe opens no payment dialog on this screen.
      CardType cardType =
          PaymentCardHelper.getCardType(
              PaymentCardHelper.getFirst6FromTrack(result.maskedTrack1, result.maskedTrack2));
      if (cardType == CardType.GIFT_CARD) {
        return;
      }

      // On devices with a swiping toggle that is turned off, the read is not lost. The disabled
      // dialog can turn swiping on and then continue with this same result.
      if (!isSwipeEnabled()) {
        //show swiping disabled dialog
        showSwipeDisabledDialog(result);
        return;
      }

      // The dialog appears only when at least one action is possible; otherwise the read is
      // dropped with no feedback. The dialog receives both the default pre-auth amount and the
      // amount left to pay, so it can label either choice.
      boolean canPay = mPayActionState.canPay();
      boolean canPreAuth = mPayActionState.canPreAuth();
      if(canPay || canPreAuth){
        showDialog(SwipeConfirmDialogFragment.newInstance(
            result,
            null,
            canPay,
            canPreAuth,
            mDefaultPreAuthAmount,
            OrderUtils.getAmountLeftToPay(getOrder())));
      }

    }

    // Empty reads are ignored on purpose; no message is shown.
    @Override
    protected void onReadCardEmpty() {
    }

    /**
     * Called when a card read fails.
     * @param reason      The type of failure
     * @param msgFromDevice Optional message sent from device
     */
    @Override
    protected void onReadCardFailure(int reason, String msgFromDevice) {
      // When swiping is disabled, failures are silent. A message sent by the device takes
      // precedence over the generic reason mapping below.
      if (isSwipeEnabled()) {
        // Have a specific more useful error message from the device
        if (msgFromDevice != null) {
          Utils.showErrorDialog(PointOfSaleActivity.this,
              getString(R.string.swipeCardErrorTitle),
              msgFromDevice);
          return;
        }

        // Do we have a specific reason we can translate into a more useful message?
        int msgId;
        // Reason code 1 maps to the expired-card message; every other code gets the generic swipe
        // error.
        switch (reason) {
          case 1:
            msgId = R.string.swipeCardErrorExpired;
            break;
          default:
            msgId = R.string.swipeCardErrorOther;
            break;
        }
        Utils.showErrorDialog(PointOfSaleActivity.this, R.string.swipeCardErrorTitle, msgId);
      }
    }
  };

  /**
   * Shared by most createOrder calls. On devices whose default orientation is not landscape and
   * that are currently in portrait, stacked fragments are dismissed so the new order starts on a
   * clean screen. The views are then re-initialized, the new id is broadcast as active and
   * building, and the test mode warning is shown again if test mode is on.
   */
  private BaseOrderActivity.OnOrderCreatedListener mOnOrderCreatedListener = new BaseOrderActivity.OnOrderCreatedListener() {
    @Override public void onOrderCreated(Order order) {
      mOrderComplete = false;
      if (Platform.defaultOrientation() != Platform.Orientation.LANDSCAPE
          && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        dismissAllFragments();
      }
      initViews();
      broadcastActiveOrder(order.getId());
      broadcastOrderBuildStart(order.getId());
      showTestModeAlertDialog();
    }
  };

  /**
   * Passes whether the employee holds STATION_SWIPING, so the shared dialog can offer to turn
   * swiping on. When it is turned on, onSwipingEnabled repeats the canPay and canPreAuth check
   * from onReadCardSuccess with the saved read. OK and cancel only close the dialog.
   */
  protected void showSwipeDisabledDialog(final ReadCardResult readCardResult) {
    boolean swipePermission = getPermissionsChecker().isAllowed("STATION_SWIPING");
    StationSwiping.showSwipingDisabledAlertDialog(this,
        swipePermission,
        new StationSwiping.SwipingEnabledListener(){

          @Override
          public void onSwipingEnabled() {
            boolean canPay = mPayActionState.canPay();
            boolean canPreAuth = mPayActionState.canPreAuth();
            if (canPay || canPreAuth) {
              showDialog(SwipeConfirmDialogFragment.newInstance(
                  readCardResult,
                  null,
                  canPay,
                  canPreAuth,
                  mDefaultPreAuthAmount,
                  OrderUtils.getAmountLeftToPay(getOrder())));
            }
          }

          @Override
          public void onOkPressed() {
          }

          @Override
          public void onCancelPressed() {
          }
        }
    );
  }

  /**
   * Only station devices have a swiping toggle. On every other device swipes are always accepted.
   */
  private boolean isSwipeEnabled() {
    if(Platform.isCloverStation()){
      return StationSwiping.isStationSwipingEnabled(this);
    } else {
      return true;
    }
  }

  /**
   * Builds the card read helpers, the pay action state and the settings monitor, and registers the
   * two settings readers. The fast pay reader is also given a supplier of merchant tenders. No
   * settings are read yet; that happens on the first poll, from onCloverChanged or
   * onSetupComplete.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cardRead = new CardRead(this);
    cardReader = new CardReader(this);
    mPayActionState = new PayActionState(this);

    mSettingsMonitor = new SettingsMonitor(this);

    mSettingsMonitor.addSettingsReader(
        new FastPaySettingsReader(
            (fastPayEnabled) -> onFastPaySettingsRead(fastPayEnabled),
            () -> getClover().getMerchantTenders()));

    mSettingsMonitor.addSettingsReader(
        new PreAuthSettingsReader(
            (isPreAuthEnabled, defaultPreAuthAmount) ->
              onPreAuthSettingsRead(isPreAuthEnabled, defaultPreAuthAmount)));
  }

  /**
   * Merchant configuration changed, so both settings readers are polled again, and fast pay or
   * pre-auth state can change while the screen is open.
   */
  @Override public void onCloverChanged(Clover clover) {
    super.onCloverChanged(clover);
    mSettingsMonitor.poll();
  }

  /**
   * Tells the base activity that this screen works on a fresh order rather than only on one passed
   * in.
   */
  @Override protected boolean isCreatesNewOrder() {
    return true;
  }

  /**
   * On the first call only, a customer passed in the launch extras is attached to the order and
   * saved. The JSON extra is checked before the parcelable one, so if both are present the JSON
   * one wins. A JSON parse error is printed and the order keeps no customer.
   */
  @Override protected void onOrderLoaded(Order order) {
    if (mInit) {
      Bundle extras = getIntent().getExtras();
      if (extras != null && order != null) {
        if (extras.containsKey("com.calvotro.intent.extra.CUSTOMER")) {
          String json = extras.getString("com.calvotro.intent.extra.CUSTOMER");
          if (json != null) {
            try {
              Customer customer = Json.mapper.readValue(json, Customer.class);
              if (customer != null) {
                OrderUtils.setCustomer(order, customer);
                saveOrderAsync(null);
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        } else if (extras
            .containsKey("com.calvotro.intent.extra.CUSTOMERV3")) {
          // The parcelable customer replaces the order's customer list with a single entry.
          com.calvotro.sdk.v3.customers.Customer c = extras
              .getParcelable("com.calvotro.intent.extra.CUSTOMERV3");
          List<com.calvotro.sdk.v3.customers.Customer> customers = new ArrayList<>();
          customers.add(c);
          order.setCustomers(customers);
          saveOrderAsync(null);
        }
      }
      // Views are built before the swiper auto-configuration, so the screen appears even if that
      // configuration fails.
      initViews();

      if (Constants.isLeafbox()) {
        autoConfigLeafbox();
      } else {
        autoConfigTestBundle1();
      }

      mInit = false;
    }

    // A missing or locked order is never reused: a new one is created, and mOnOrderCreatedListener
    // rebuilds the views. Otherwise the loaded order is shown, with its completion flag reset.
    if (order == null || OrderUtils.isLocked(order)) {
      createOrder(mOnOrderCreatedListener);
    } else {
      mOrderComplete = false;
      forceHideProgressBar();
      updateFragments();
    }
  }

  /**
   * Checks the device clock, then re-evaluates which order panels are visible for the current
   * order.
   */
  @Override public void refreshActivity() {
    super.refreshActivity();

    Utils.checkTime(this);

    ALog.d(this, "refreshActivity orderId = %s", getOrderId());

    updateFragments();
  }

  /**
   * Adds DELETE_ORDERS, EDIT_ORDER_DISCOUNTS and VOID_PRE_AUTH to the permissions being checked;
   * the last is tied to the manager role for this package. When the check finishes, the header's
   * delete option is hidden if DELETE_ORDERS was denied. The other two are read later, through
   * isAllowed, where they are needed.
   */
  @Override protected PermissionsChecker createPermissionsChecker() {
    return super.createPermissionsChecker()
        .add("DELETE_ORDERS")
        .add("EDIT_ORDER_DISCOUNTS")
        .add("VOID_PRE_AUTH", "com.calvotro.register", AccountRole.MANAGER)
        .addListener(new PermissionsChecker.Listener() {
          @Override public void onStartChecking() {

          }

          @Override public void onPermissionsChecked(Map<String, Boolean> permissionsMap) {
            if (mOrderHeaderFragment != null) {
              mOrderHeaderFragment.setHideDeleteOrder(!permissionsMap.get("DELETE_ORDERS"));
              mOrderHeaderFragment.update();
            }
          }
        });
  }

  /**
   * Initialize the contentView and inflate the fragments
   */
  private void initViews() {
    // mainLayout exists only after the layout has been set, so the landscape branch inflates and
    // wires fragments once and later calls only refresh them.
    boolean isViewAlreadyInflated = findViewById(R.id.mainLayout) != null;

    // On a platform device whose default orientation is not portrait, a portrait configuration
    // hands the order to the customer-facing view: by intent when customer mode is unsupported,
    // otherwise by enabling customer mode. A blank Space is set first, so nothing of the register
    // shows until onConfigurationChanged calls initViews again.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (Platform.isClover() && Platform.defaultOrientation() != Platform.Orientation.PORTRAIT) {
        if (!isViewAlreadyInflated) {
          // Switching to landscape here. Use a placeholder layout while onConfigurationChanged is
          // called and initViews is called again
          setContentView(new Space(this));
        }

        if (!Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
          startCustomerFacingOrderActivity();
        } else {
          CustomerMode.enable(this);
        }
      } else {
        // Other portrait devices re-inflate the layout on every call and only show the initial
        // fragment. The fragment fields are not looked up on this path.
        setContentView(R.layout.point_of_sale_activity);
        showInitialFragment();
      }
    } else {

      // The four replace transactions run one after another, and executePendingTransactions then
      // commits them at once, so the findFragmentById lookups below already see the new fragments.
      if (!isViewAlreadyInflated) {
        setContentView(R.layout.point_of_sale_activity);
        TotalFragment totalFragment = new TotalFragment();
        SubtotalFragment subtotalFragment = new SubtotalFragment();
        Bundle arguments = new Bundle();
        // The same argument bundle goes to both the total and subtotal fragments, so both render
        // in the same style.
        arguments.putBoolean("isRedesign", true);
        totalFragment.setArguments(arguments);
        subtotalFragment.setArguments(arguments);

        boolean hasDeletePermission = getPermissionsChecker().isAllowed("DELETE_ORDERS");
        // The last argument hides the delete action when the employee lacks DELETE_ORDERS; the
        // permissions listener updates it again once the check completes.
        getFragmentManager().beginTransaction()
            .replace(R.id.orderHeaderFragment, OrderHeaderFragment.newInstance(false, true, false, false, !hasDeletePermission))
            .commit();
        getFragmentManager().beginTransaction()
            .replace(R.id.totalFragment, totalFragment).commit();
        getFragmentManager().beginTransaction()
            .replace(R.id.subtotalFragment, subtotalFragment).commit();
        getFragmentManager().beginTransaction().replace(R.id.preAuthFragment, PreAuthFragment.newInstance()).commit();

        getFragmentManager().executePendingTransactions();

        mOrderHeaderFragment = (OrderHeaderFragment) getFragmentManager().findFragmentById(R.id.orderHeaderFragment);
        if (mOrderHeaderFragment != null) {
          // The summary item in the header is shown only on the two device types checked here.
          mOrderHeaderFragment.setShowSummaryItem(Platform.isCloverMini()|| Platform.isCloverMobile());
          mOrderHeaderFragment.setActionListener(new OrderHeaderFragment.OnActionListener() {
            // Each header action opens its own flow. REMOVE_ORDER_DISCOUNT passes null ids, so
            // removeDiscount decides whether to remove a single discount directly or show the
            // picker.
            @Override public void onActionConfirmed(OrderHeaderFragment.Action action) {
              if (action == OrderHeaderFragment.Action.CLEAR_ORDER) {
                showDeleteOrderDialog();
              } else if (action == OrderHeaderFragment.Action.EDIT_NOTE) {
                showEditNoteDialog();
              } else if (action == OrderHeaderFragment.Action.EDIT_ORDER_TYPE) {
                showOrderTypesFragment();
              } else if (action == OrderHeaderFragment.Action.ADD_ORDER_DISCOUNT) {
                addOrderDiscount();
              } else if (action == OrderHeaderFragment.Action.REMOVE_ORDER_DISCOUNT) {
                removeDiscount(null);
              } else if (action == OrderHeaderFragment.Action.PRINT_ORDER) {
                printOrder();
              }
            }
          });
        }

        mOrderTypesFragment = (OrderTypesFragment) getFragmentManager().findFragmentById(R.id.orderTypesFragment);
        mRegisterOrderListFragment =
            (RegisterOrderListFragment) getFragmentManager().findFragmentById(R.id.orderFragment);
        mPayFragment = (PayFragment) getFragmentManager().findFragmentById(R.id.payFragment);
        mSubtotalFragment =
            (SubtotalFragment) getFragmentManager().findFragmentById(R.id.subtotalFragment);

        if(mSubtotalFragment != null)
          mSubtotalFragment.showSummary(false);

        mFastPayFragment = (FastPayFragment) getFragmentManager().findFragmentById(R.id.fastPayFragment);
        mTotalFragment = (TotalFragment) getFragmentManager().findFragmentById(R.id.totalFragment);
        mPreAuthFragment = (PreAuthFragment) getFragmentManager().findFragmentById(R.id.preAuthFragment);


        // Every order panel starts hidden. showInitialFragment, through updateFragments, then
        // reveals either the order types panel or the regular order panels.
        hideShowFragments(new Fragment[]{mOrderHeaderFragment, mOrderTypesFragment, mRegisterOrderListFragment, mPayFragment, mSubtotalFragment, mTotalFragment, mPreAuthFragment},null);
        // Fast pay needs both the setting and at least one line item. For example, with fast pay
        // on and an empty order, the panel stays hidden until an item is added.
        if (fastPayEnabled() && getOrder().isNotEmptyLineItems()) {
          showFastPayFragment();
        } else {
          hideFastPayFragment();
        }
      }
        // Runs on every landscape call, including the one after a configuration change, so the
        // grid and panel visibility are refreshed even when nothing was inflated.
        showInitialFragment();
    }
  }

  /**
   * Tapping the pre-auth panel records an analytics event and opens the orders screen on this
   * order.
   */
  @Override public void onPreAuthFragmentClicked(Order order) {
    final String orderId = order.getId();
    ALog.i(this, "Launching orders for " + orderId);
    mPreAuthAnalytics.sendTapPreAuthFragment();
    launchOrders(orderId);
  }

  /**
   * With EDIT_ORDER_DISCOUNTS the discount dialog opens at once. Without it, an employee passcode
   * screen asks for that permission; a successful result returns under ADD_DISCOUNT_REQUEST_CODE
   * and opens the dialog with the approving employee's id.
   */
  public void addOrderDiscount(){
    if (getPermissionsChecker().isAllowed("EDIT_ORDER_DISCOUNTS")) {
      DiscountLineItemFragment discountLineItemFragment = DiscountLineItemFragment.newInstance();
      showDialog(discountLineItemFragment);
    } else {
      Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
      intent.putExtra("clover.intent.extra.PERMISSIONS", "EDIT_ORDER_DISCOUNTS");
      intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
      intent.putExtra("clover.intent.extra.REASON", getResources().getString(R.string.enterPasscodeDiscount));
      startActivityForResult(intent, ADD_DISCOUNT_REQUEST_CODE);
    }
  }

  /**
   * Explicit ids are removed directly. With no ids, the order-level discounts (computed against
   * the subtotal) are counted: with exactly one it is removed without asking, and with zero or
   * several the picker dialog opens. For example, an order carrying one 10% discount loses it at
   * once when the header's remove action is tapped.
   */
  public void removeDiscount(List<String> discountIds){
    Order order = getOrder();
    final List<Discount> currentDiscounts = OrderUtils.getDiscountAdjustments(order, OrderUtils.subtotal(order));
    if(discountIds != null  && !discountIds.isEmpty()){
      removeOrderDiscounts(order.getId(), discountIds);
    } else if (currentDiscounts.size() == 1) {
      removeOrderDiscounts(order.getId(),Arrays.asList(currentDiscounts.get(0).getId()));
    } else {
      RemoveOrderDiscountFragment removeOrderDiscountFragment = RemoveOrderDiscountFragment.newInstance();
      showDialog(removeOrderDiscountFragment);
    }
  }

  /**
   * While the inventory grid is visible, back climbs to its top-level categories, and from the top
   * it closes the activity. Otherwise back is swallowed while a visible modifiers fragment, in
   * either design, reports invalid modifiers, so the line item cannot be left half-configured.
   */
  @Override public void onBackPressed() {

    InventoryGridFragment inventoryGridFrag = findInventoryFragment();
    if (inventoryGridFrag != null && inventoryGridFrag.isVisible()) {
      // If the inventory fragment is visible, and we can go back, go all to way back to the
      // top level category view. Otherwise close this app.
      if (!inventoryGridFrag.canGoBack()) {
        finish();
        return;
      }
      inventoryGridFrag.showCategories();
      updateActionBar(inventoryGridFrag, inventoryGridFrag.getFragmentTitle());
    } else {
      Fragment modifiersFragment =
          getFragmentManager().findFragmentByTag(RegisterUtil.MODIFIERS_FRAGMENT_TAG);
      if (modifiersFragment != null
          && modifiersFragment.isVisible()
          && ((modifiersFragment instanceof LineItemModifiersFragment
          && !((LineItemModifiersFragment) modifiersFragment).isModifiersValid())
          || (modifiersFragment instanceof LineItemModifiersFragmentOldDesign
          && !((LineItemModifiersFragmentOldDesign) modifiersFragment).isModifiersValid()))) {
        return;
      }
      super.onBackPressed();
    }

    // A discount-only launch always ends here with RESULT_OK, whatever back did above.
    if (getIntent().getBooleanExtra("com.calvotro.intent.action.REGISTER_SHOW_DISCOUNT", false)) {
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  /**
   * Runs once the order is loaded. It does nothing in customer mode, after the order is complete,
   * or before merchant configuration is available. The order types panel replaces the order panels
   * when order types exist, the order has none, and a non-deleted default type exists; in every
   * other case the order panels are shown.
   */
  public void updateFragments() {
    getOrderAndRun(new BaseOrderActivity.OrderSafeRunnable() {
      @Override public void run(Order order) {
        if (!isCustomerMode()) {
          if (!mOrderComplete && clover != null) {
            OrderType defaultOrderType = clover.getDefaultOrderType();
            List<OrderType> orderTypeList = clover.getOrderTypes();

            if (!orderTypeList.isEmpty() && order.getOrderType() == null && defaultOrderType !=null && !defaultOrderType.isDeleted) {
              showOrderTypesFragment();
            }
            else {
              hideOrderTypeFragment();
            }

            if (fastPayEnabled()
                && getOrder().isNotEmptyLineItems()) {
              showFastPayFragment();
            } else {
              hideFastPayFragment();
            }

          }
        }
      }
    });

  }

  /**
   * Hiding the order types panel always shows the regular order panels in the same transaction;
   * the two views are mutually exclusive.
   */
  public void hideOrderTypeFragment(){
    hideShowFragments(new Fragment[]{mOrderTypesFragment},new Fragment[]{mOrderHeaderFragment, mRegisterOrderListFragment,mPayFragment, mSubtotalFragment, mTotalFragment, mPreAuthFragment});
  }

  /**
   * The service plan gates order types. When the plan disallows them, the regular panels are shown
   * instead, so the screen is never left with nothing visible.
   */
  public void showOrderTypesFragment() {
    if (servicePlan.isShowOrderTypes()) {
      hideShowFragments(new Fragment[]{mOrderHeaderFragment, mRegisterOrderListFragment, mPayFragment,mSubtotalFragment, mTotalFragment, mPreAuthFragment}, new Fragment[]{mOrderTypesFragment});
    } else {
      ALog.i(this, "Service plan does not allow Order Types");
      hideOrderTypeFragment();
    }
  }

  /**
   * The transaction is committed even when the fragment is null, which only commits an empty
   * transaction.
   */
  private void hideFastPayFragment() {
    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    if (mFastPayFragment != null) {
      fragmentTransaction.hide(mFastPayFragment);
    }
    fragmentTransaction.commit();
  }

  /**
   * The service plan gates fast pay in the same way; a plan without fast pay buttons keeps the
   * panel hidden even when the setting is on.
   */
  private void showFastPayFragment() {

    if (servicePlan.isShowFastPayButtons()) {
      FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
      if (mFastPayFragment != null) {
        fragmentTransaction.show(mFastPayFragment);
      }
      fragmentTransaction.commit();
    } else {
      ALog.i(this, "Service plan does not allow FastPay");
      hideFastPayFragment();
    }

  }

  /**
   * Applies all hides and shows in one transaction. Null entries are skipped, so callers can pass
   * fields that portrait layouts never set. A fragment listed in both arrays ends up shown,
   * because shows are applied after hides.
   */
  private void hideShowFragments(Fragment[] hide, Fragment[] show){
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    if(hide != null) {
      for (Fragment f : hide) {
        if (f!=null)
          ft.hide(f);
      }
    }
    if(show != null) {
      for (Fragment f : show) {
        if (f!=null)
          ft.show(f);
      }
    }
    ft.commit();
  }

  /**
   * The discount-only launch disables these panels directly. Only the landscape layout holds them
   * (initViews finds all four there); the portrait one has none to disable.
   */
  @Override public void showInitialFragment() {
    // With the remove flag, the grid is stacked under the discount picker. Otherwise the discount
    // dialog opens only after the permission check below.
    if (getIntent().getBooleanExtra("com.calvotro.intent.action.REGISTER_SHOW_DISCOUNT", false)) {
      if (mOrderHeaderFragment != null) {
        mOrderHeaderFragment.setEnabled(false);
        mRegisterOrderListFragment.setEnabled(false);
        mPayFragment.setEnabled(false);
        mFastPayFragment.setEnabled(false);
      }
      if (getIntent().getBooleanExtra("com.calvotro.intent.action.REGISTER_REMOVE_DISCOUNT", false)) {
        stackFragment(InventoryGridFragment.newInstance(), R.id.mainFragment);
        RemoveOrderDiscountFragment removeOrderDiscountFragment = RemoveOrderDiscountFragment.newInstance();
        showDialog(removeOrderDiscountFragment);
      } else {

        // The permission is checked asynchronously. If it is denied, a passcode for
        // EDIT_ORDER_DISCOUNTS is requested; its result comes back under DISCOUNT_REQUEST_CODE,
        // where cancelling finishes the activity.
        new CheckPermissionTask(this, getAccount(), "EDIT_ORDER_DISCOUNTS") {

          @Override
          protected void onAllowed() {
            stackFragment(InventoryGridFragment.newInstance(), R.id.mainFragment);
            DiscountLineItemFragment discountLineItemFragment = DiscountLineItemFragment.newInstance();
            showDialog(discountLineItemFragment);
          }

          @Override
          protected void onNotAllowed() {
            Intent intent = new Intent("clover.intent.action.AUTHENTICATE_EMPLOYEE");
            intent.putExtra("clover.intent.extra.PERMISSIONS", "EDIT_ORDER_DISCOUNTS");
            intent.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
            intent.putExtra("clover.intent.extra.REASON", getResources().getString(R.string.enterPasscodeDiscount));
            startActivityForResult(intent, DISCOUNT_REQUEST_CODE);
          }
        }.execute();

      }
    } else {
      // A normal launch shows the inventory grid and then the matching order panels.
      showInitialInventoryFragment();
      updateFragments();
    }
  }

  /**
   * Only when no card swiper is configured yet is the swiper plugin set, by the canonical class
   * name of the imported plugin class. A failure is printed and swiping stays unconfigured.
   */
  private void autoConfigLeafbox() {
    if (clover.getCardSwiper() == null) {
      CloverConnector cloverConnector = (CloverConnector) getConnector("clover");
      try {
        cloverConnector.setCardSwiper(SecureMagII.class.getCanonicalName(), new CloverConnector.CloverCallback<>());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  private void autoConfigTestBundle1() {
  }

  /**
   * With an empty fragment stack the grid is pushed. If something else is on top,
   * dismissFragmentsByType is asked to clear back to the grid and the new top fragment is shown.
   * The clearOrder call below casts the top fragment, so these steps must leave the grid on top.
   */
  public void showInitialInventoryFragment() {
    Fragment topFrag = getTopFragment();
    if (topFrag == null) {
      stackFragment(InventoryGridFragment.newInstance(), R.id.mainFragment);
    } else if (!(topFrag instanceof InventoryGridFragment)) {
      dismissFragmentsByType(InventoryGridFragment.class, false);
      topFrag = getTopFragment();
      FragmentTransaction tx = getFragmentManager().beginTransaction();
      tx.show(topFrag);
      tx.commit();
    }
    ((InventoryGridFragment) getTopFragment()).clearOrder();
    ALog.d(this, "POS show inventory fragment");
  }

  /**
   * Looks the grid up by its simple class name, the tag it is stacked under, and returns null when
   * it is absent or the tag holds another type.
   */
  protected InventoryGridFragment findInventoryFragment() {
    Fragment mainFragment = getFragmentManager().findFragmentByTag(InventoryGridFragment.class.getSimpleName());
    mainFragment = (mainFragment instanceof InventoryGridFragment) ? (InventoryGridFragment) mainFragment : null;
    return (InventoryGridFragment) mainFragment;
  }

  /**
   * Runs each time the base setup succeeds, including after returning from another activity, so
   * the card receivers come back after onPause removed them. On the first run an ORDER_NEW extra
   * creates an order without the listener; otherwise an order is created only when none is open.
   */
  @Override protected boolean onSetupComplete() {
    boolean isSetupComplete = false;
    if (super.onSetupComplete()) {
      registerCardReadReceiver(true);
      registerSecureBoardReceiver();
      mPreAuthAnalytics = new RegisterPreAuthAnalytics(this);
      boolean shouldCreateOrder = false;
      if (mInit) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
          boolean newOrderRequested = extras.containsKey("com.calvotro.intent.extra.ORDER_NEW");
          if (newOrderRequested) {
            createOrder(null);
            shouldCreateOrder = true;
          }
        }

        mHandler = new Handler();
      }

      if (!shouldCreateOrder && TextUtils.isEmpty(getOrderId())) {
        createOrder(mOnOrderCreatedListener);
      }

      showProgress(false);

      updateFragments();
      // Reported here rather than in onActivityResult, so the snackbar and analytics run only once
      // the screen is fully set up again.
      handleLastPreAuthResult();
      mSettingsMonitor.poll();
      isSetupComplete = true;
    }

    return isSetupComplete;
  }

  /**
   * No reads are handled while paused. The build-stop broadcast pairs with the build-start sent
   * from onResume or from order creation.
   */
  @Override public void onPause() {
    super.onPause();
    registerCardReadReceiver(false);
    unregisterSecureBoardReceiver();
    broadcastOrderBuildStop(getOrderId());
  }

  /**
   * The last line item in the list is the newest one, so it is the one highlighted in the order
   * list; the grid also refreshes its item-added display.
   */
  @Override
  public void onItemSelected(List<LineItem> lineItems) {
    // Need to Update the list so that we can make the list item highlighted

    if(lineItems != null && lineItems.size()>0 && mRegisterOrderListFragment != null) {
      mRegisterOrderListFragment.update();
      mRegisterOrderListFragment.animateLineItem(lineItems.get(lineItems.size() - 1));
    }
    InventoryGridFragment inventoryFragment = findInventoryFragment();
    if(inventoryFragment != null){
      inventoryFragment.updateItemAddedFragment(lineItems);
    }
  }

  @Override
  public void onConfirmPay(final ReadCardResult readCardResult,
      PayActivityIntent.CardMethod lastUsedCardMethod) {

    // Analytics run only for a physical read; a null result means the pay button. A swipe on an
    // order that already holds a pre-auth is also recorded as a second swipe.
    if(readCardResult != null){
      if(mIsPreAuthSettingEnabled) {
        mPreAuthAnalytics.sendSwipePaymentAuthEnabled();
      } else {
        mPreAuthAnalytics.sendSwipePaymentAuthDisabled();
      }

      if(getOrder().isNotEmptyPreAuths()){
        mPreAuthAnalytics.sendSwipePaymentSecondSwipe();
      }
    }

    startPay(readCardResult, lastUsedCardMethod);
  }

  @Override
  public void onConfirmPreAuth(final ReadCardResult readCardResult) {
    startPreAuth(readCardResult);
  }

  /**
   * Cancelling the confirmation leaves the order untouched.
   */
  @Override
  public void onCancelPay(ReadCardResult readCardResult) {

  }

  /**
   * The auth always uses the default pre-auth amount with the current order and employee. The
   * progress indicator stays up until onSetupComplete hides it after returning.
   */
  public void startPreAuth(ReadCardResult readCardResult) {
    // The request is kept so its result can be handled once setup completes again
    mLastCreateAuthRequest = new CreateAuthRequest.Builder()
        .setReadCardResult(readCardResult)
        .setAuthAmount(mDefaultPreAuthAmount)
        .setOrderId(getOrderId())
        .setEmployeeId(getEmployee().getId())
        .build();

    mLastCreateAuthRequest.startForResult(this, PRE_AUTH_REQUEST_CODE);
    showProgress(true);
  }

  /**
   * Does nothing when no request is pending. RESULT_OK shows the success snackbar with the current
   * default amount; any other code, cancel included, records a failure. Both branches drop the
   * stored request, so each result is reported once.
   */
  private void handleLastPreAuthResult() {
    if (mLastCreateAuthRequest != null) {
      if (mLastCreateAuthResultCode == Activity.RESULT_OK) {
        onPreAuthSuccess(mLastCreateAuthRequest.getReadCardResult(), mDefaultPreAuthAmount);
        mLastCreateAuthRequest = null;
        mLastCreateAuthResultCode = Activity.RESULT_CANCELED;
      } else {
        mPreAuthAnalytics.sendSwipePreAuthFailure();
        mLastCreateAuthRequest = null;
      }
    }
  }

  /**
   * The message is built from the merchant currency, the card read and the amount. The undo action
   * is attached only for employees holding VOID_PRE_AUTH.
   */
  public void onPreAuthSuccess(ReadCardResult readCardResult, long authAmount) {
    String message = PreAuthStringFormattingUtils.getPreAuthSuccessMessage(
        this,
        getMerchant().getCurrency(),
        readCardResult,
        authAmount);

    mPreAuthSnackbar = Snackbar.make(findViewById(R.id.mainLayout), message, Snackbar.LENGTH_LONG);

    if(getPermissionsChecker().isAllowed("VOID_PRE_AUTH")){
      mPreAuthSnackbar.setAction(R.string.undo, v -> voidPreAuth());
    }

    mPreAuthSnackbar.show();
    mPreAuthAnalytics.sendSwipePreAuthSuccess();
  }

  /**
   * Voids a pre-auth on the current order, not on the one the snackbar announced, behind a
   * non-cancelable progress dialog. An order without pre-auths is only logged.
   */
  private void voidPreAuth(){
    Order order = getOrder();
    final String orderId = order.getId();
    if (!order.isNotEmptyPreAuths()) {
      ALog.i(this, "trying to void pre-auth when order has no pre-auths");
      return;
    }
    // Only the first pre-auth in the list is voided.
    final String preAuthId = order.getPreAuths().get(0).getId();
    final ProgressDialog progressDialog = new ProgressDialog(PointOfSaleActivity.this);
    progressDialog.setMessage(PointOfSaleActivity.this.getString(R.string.voiding_pre_auth));
    progressDialog.setCancelable(false);
    progressDialog.show();
    // Any exception from the void is caught and logged. The task then returns a null order, which
    // becomes a false result and the error dialog.
    new OrderConnectorAsyncTask<Boolean>(this) {
      @Override
      protected Pair<Order, Boolean> doInBackgroundImpl(final OrderConnector orderConnector, Order currentOrder)
          throws RemoteException, ClientException, ServiceException, BindingException {

        Order updatedOrder = null;
        try {
          updatedOrder = orderConnector.voidPreAuth(orderId, preAuthId, null, VoidReason.USER_CANCEL, null);
        } catch (Exception e) {
          ALog.e(PointOfSaleActivity.this, e, "Unable to void pre-auth for an order with id = %s", orderId);
        }
        return new Pair<>(updatedOrder, updatedOrder != null);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, Boolean result) {
        super.onSafePostExecute(newOrder, result);
        progressDialog.dismiss();
        // On success a confirming snackbar is shown and the undo is recorded in analytics.
        if (result) {
          Snackbar.make(findViewById(R.id.mainFragment), R.string.pre_auth_voided, Snackbar.LENGTH_LONG).show();
          mPreAuthAnalytics.sendUndoPreAuth();

        } else {
          Utils.showErrorDialog(PointOfSaleActivity.this, R.string.error, R.string.error_voiding_pre_auth);
        }
      }
    }.execute();
  }

  /**
   * Sends the user to the pay screen to begin paying.
   */
  public void startPay(ReadCardResult readCardResult,
      PayActivityIntent.CardMethod lastUsedCardMethod) {
    // The background step does nothing; all the work happens in onSafePostExecute. The order must
    // have line items: the amount left to pay is stored and the pay activity is launched under
    // PAY_REQUEST_CODE. An empty order only clears the progress indicator.
    showProgress(true);
    new ConnectorSafeAsyncTask<Void, Void, Void>(this) {
      @Override protected Void doInBackground(Void... params) {
        return null;
      }

      @Override
      protected void onSafePostExecute(Void rc) {
        if (getOrder() != null && getOrder().isNotEmptyLineItems()) {
          long amount = OrderUtils.getAmountLeftToPay(getOrder());
          setPaymentAmount(amount);

          final PayActivityIntent payActivityIntent = new PayActivityIntent.Builder()
              .orderId(getOrder().getId())
              .txType("payment")
              .cardResult(readCardResult)
              .lastUsedCardMethod(lastUsedCardMethod)
              .build();
          // When the merchant requires manual titles and the order has none, the title dialog
          // comes first; the pay activity launches only after the new title has been saved.
          if (clover.getOrderTitleType() == OrderTitle.MANUAL && TextUtils.isEmpty(getOrder().getTitle())) {
            OrderTitleFragment dlg = new OrderTitleFragment();
            dlg.setListener(new OrderTitleFragment.Listener() {
              @Override public void orderTitleChanged(String title) {
                getOrder().setTitle(title);
                saveOrderAsync(new BaseOrderActivity.OnOrderSavedListener() {
                  @Override public void onOrderSaved(Order order) {
                    BaseOrderActivity.startPay(PointOfSaleActivity.this, payActivityIntent, PAY_REQUEST_CODE);
                  }
                });
              }
            });
            showProgress(false);
            // Any earlier title dialog is dismissed first, so only one is stacked.
            dismissFragmentsByType(OrderTitleFragment.class, true);
            stackFragment(dlg, R.id.mainFragment);
          } else {
            BaseOrderActivity.startPay(PointOfSaleActivity.this, payActivityIntent,
                PAY_REQUEST_CODE);
          }
        } else {
          if (LogConfig.DEBUG) {
            ALog.e(this, "has line items? %b",
                getOrder() != null && getOrder().isNotEmptyLineItems());
          }
          showProgress(false);
        }
      }
    }.execute();
  }

  /**
   * Rebuilding views here completes the portrait hand-off in initViews and re-wires the landscape
   * panels after a rotation.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    initViews();
  }

  /**
   * SINGLE_TOP reuses the customer-facing activity if it is already on top. The order id is passed
   * with LOAD_ORDER false.
   */
  private void startCustomerFacingOrderActivity() {
    Intent intent = new Intent("com.calvotro.intent.action.START_CUSTOMER_FACING_ORDER");
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", getOrderId());
    intent.putExtra("com.calvotro.intent.extra.LOAD_ORDER", false);
    startActivity(intent);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Opening the cash drawer needs OPEN_CASH_DRAWER_MANUALLY. If the cash log app is installed
      // for this merchant, its options screen opens; otherwise the drawer opens directly.
      case R.id.menu_open_cash_drawer:
        new CheckPermissionTask(this, getAccount(), "OPEN_CASH_DRAWER_MANUALLY") {

          @Override
          protected void onAllowed() {
            if (CashManagementHelper.isCashLogInstalled(getContext(), clover.isCashManagementEnabled())) {
              Launch.startCashDrawOptions(getContext());
            } else {
              openCashDrawer();
            }
          }
        }.execute();
        break;

      // The same menu item toggles both ways; its current title decides whether turning test mode
      // on or off is confirmed. It needs setup complete, TURN_ON_OFF_TEST_MODE and a loaded order.
      case R.id.menu_test_mode:
        if (isSetupComplete() && getPermissionsChecker().isAllowed("TURN_ON_OFF_TEST_MODE")) {
          Order order = getOrder();
          if (order != null) {
            if (item.getTitle().equals(getResources().getString(R.string.menuTurnOnTestMode))) {
              confirmAddTestMode();
            } else {
              confirmRemoveTestMode();
            }
          }
        }
        break;

      case R.id.menu_save_order:
        onSaveOrderClicked();
        break;

      case R.id.menu_clear_order:
        showDeleteOrderDialog();
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Dialog id 0 is dispatched in onAlertDialogFragmentButtonClick, where its positive button turns
   * test mode on.
   */
  private void confirmAddTestMode() {
    AlertDialogFragment.Builder builder =
        new AlertDialogFragment.Builder(0).setTitle(R.string.add_test_mode)
            .setMessage(R.string.message_confirm_add_test_mode)
            .setPositiveButton(R.string.add_test_mode)
            .setNegativeButton(R.string.cancel);
    DialogFragment d = builder.create();
    showDialog(d);
  }

  /**
   * Dialog id 1; its positive button turns test mode off.
   */
  private void confirmRemoveTestMode() {
    AlertDialogFragment.Builder builder =
        new AlertDialogFragment.Builder(1).setTitle(R.string.remove_test_mode)
            .setMessage(R.string.message_confirm_remove_test_mode)
            .setPositiveButton(R.string.remove_test_mode)
            .setNegativeButton(R.string.cancel);
    DialogFragment d = builder.create();
    showDialog(d);
  }

  /**
   * Show a warning dialog to let users know the device is in test mode. Give admins
   * the ability to switch out of test mode
   */
  private void showTestModeAlertDialog() {
    // Shown for each new order while test mode is on, as dialog id 2. Employees with
    // TURN_ON_OFF_TEST_MODE get a button to leave test mode; others can only acknowledge. The
    // dialog cannot be cancelled, so the warning must be answered.
    if (clover != null && clover.isTesting()) {
      boolean hasTestModePermission = getPermissionsChecker().
          isAllowed("TURN_ON_OFF_TEST_MODE");

      AlertDialogFragment.Builder builder =
          new AlertDialogFragment.Builder(2);

      if (hasTestModePermission) {
        builder.setMessage(R.string.warning_test_mode_admin)
            .setTitle(R.string.remove_test_mode)
            .setNegativeButton(R.string.cancel)
            .setPositiveButton(R.string.remove_test_mode)
            .setCancelable(false);
      } else {
        builder.setMessage(R.string.warning_test_mode_employee)
            .setTitle(R.string.test_mode_enabled)
            .setNegativeButton(R.string.ok)
            .setCancelable(false);
      }

      AlertDialogFragment testModeAlertDlg = builder.create();
      showDialog(testModeAlertDlg);
    }
  }

  /**
   * Only positive buttons act: dialog 0 enables test mode, and dialogs 1 and 2 disable it. Every
   * other button or id only passes through the base handler.
   */
  @Override public void onAlertDialogFragmentButtonClick(int dialogId, String tag, int which) {
    super.onAlertDialogFragmentButtonClick(dialogId, tag, which);
    switch (dialogId) {
      case 0:
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            setTestModeEnabled(true);
            break;
        }
        break;
      case 1:
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            setTestModeEnabled(false);
            break;
        }
        break;
      case 2:
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            setTestModeEnabled(false);
            break;
        }
        break;
    }
  }

  private void setTestModeEnabled(final boolean enabled) {

    // The permission is checked again here, because the dialogs can be answered after permissions
    // have changed. Without it a toast is shown instead.
    if (getPermissionsChecker().isAllowed("TURN_ON_OFF_TEST_MODE")) {
      final CloverConnector cloverConnector = (CloverConnector) getConnector("clover");
      // The background step switches the mode and reloads merchant configuration. Any connector
      // exception leaves the result null, and then the screen stays as it was.
      new ConnectorSafeAsyncTask<Void, Void, Clover>(this) {
        @Override
        protected Clover doInBackground(Void... params) {
          Clover clover = null;
          try {
            cloverConnector.setTestMode(enabled);
            clover = cloverConnector.getClover();
          } catch (RemoteException | ClientException | BindingException | ServiceException e) {
            e.printStackTrace();
          }
          return clover;
        }

        @Override
        protected void onSafePostExecute(Clover newClover) {
          if (newClover == null) {
            return;
          }
          clover = newClover;

          //If leaving test mode, clear out any test orders.
          if (!enabled) {
            // Leaving test mode queues a server request that deletes all of the merchant's test
            // orders.
            String route = "/v2/merchant/" + merchant.getId() + "/orders/delete_all_tests";
            TaskQueueHelper.addPostAsync(PointOfSaleActivity.this, route, new CoreBaseRequest(), 0, null);
          }

          // A fresh order follows every switch. This listener differs from
          // mOnOrderCreatedListener: it refreshes the test mode display instead of showing the
          // warning dialog, and it skips the portrait fragment dismissal.
          createOrder(new BaseOrderActivity.OnOrderCreatedListener() {
            @Override public void onOrderCreated(Order order) {
              mOrderComplete = false;
              initViews();
              broadcastActiveOrder(order.getId());
              broadcastOrderBuildStart(order.getId());
              updateTestModeDisplay();
            }
          });
        }
      }.execute();
    } else if (enabled) {
      toastLong(getString(R.string.menuAddTestModeToast));
    } else {
      toastLong(getString(R.string.menuRemoveTestModeToast));
    }
  }

  @Override public void onCancel() {
    updateFragments();
  }

  @Override public void onItemAdded(Item item, int quantity) {
    if(item != null) {
        addItemToOrder(item.getId(), quantity);
    }
  }

  @Override protected void onItemAddedToOrder() {
    updateFragments();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // After a successful payment the order panels are hidden, except on devices that are portrait
    // by default and in portrait. mOrderComplete keeps updateFragments from showing the panels
    // again until a new order resets it.
    if (requestCode == PAY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      if(!(Platform.defaultOrientation() == Platform.Orientation.PORTRAIT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
        hideShowFragments(
            new Fragment[]{mOrderTypesFragment, mRegisterOrderListFragment, mPayFragment, mSubtotalFragment, mTotalFragment, mPreAuthFragment}, null);
      }
      mOrderComplete = true;
    } else if (requestCode == PRE_AUTH_REQUEST_CODE) {
      // Only the code is stored; handleLastPreAuthResult reports it once setup completes again.
      mLastCreateAuthResultCode = resultCode;
    } else if (requestCode == DISCOUNT_REQUEST_CODE) {
      // Passcode accepted for the discount-only launch: the discount dialog opens.
      if (resultCode == Activity.RESULT_OK) {
        DiscountLineItemFragment discountLineItemFragment = DiscountLineItemFragment.newInstance();
        showDialog(discountLineItemFragment);
      } else {
        // A refused or cancelled passcode ends the discount-only launch, still with RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
      }
    } else if (requestCode == ADD_DISCOUNT_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        // The approving employee's id is passed to the dialog, so the discount can be attributed
        // to that employee.
        String employeeId = data.getStringExtra("clover.intent.extra.EMPLOYEE_ID");
        DiscountLineItemFragment discountLineItemFragment = DiscountLineItemFragment.newInstance(null, employeeId);
        showDialog(discountLineItemFragment);
      }
    }
  }

  /**
   * Listens for card inserted and card swiped broadcasts. The filter priority and the required
   * sender permission decide ordering and who may send them; the receiver is registered once until
   * unregisterSecureBoardReceiver clears it.
   */
  private void registerSecureBoardReceiver() {
    if (secureBoardReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.calvotro.intent.action.broadcast.CARD_INSERTED");
      intentFilter.addAction("com.calvotro.intent.action.broadcast.CARD_SWIPED");
      intentFilter.setPriority(200);

      secureBoardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // On devices other than the one model checked, the broadcast is consumed without any
          // action, so lower-priority receivers never see it. On that model, a pay-only
          // confirmation is offered, with the card method taken from the action, and the broadcast
          // is then consumed too.
          if (!Platform.isCloverGoldenOak()) {
            abortBroadcast();
          } else {
            if(mPayActionState.canPay()){
              PayActivityIntent.CardMethod method = "com.calvotro.intent.action.broadcast.CARD_INSERTED".equals(intent.getAction())
                  ? PayActivityIntent.CardMethod.INSERT : PayActivityIntent.CardMethod.SWIPE;
              showDialog(SwipeConfirmDialogFragment.newInstance(
                      null,
                      method,
                      true,
                      false,
                      mDefaultPreAuthAmount,
                      OrderUtils.getAmountLeftToPay(getOrder())));
            }
            abortBroadcast();
          }
        }
      };
      // Only senders holding the engine permission can deliver these broadcasts to this receiver.
      registerReceiver(secureBoardReceiver, intentFilter, ServiceConnector.ENGINE_PERMISSION, null);
    }
  }

  private void unregisterSecureBoardReceiver() {
    if (secureBoardReceiver != null) {
      unregisterReceiver(secureBoardReceiver);
      secureBoardReceiver = null;
    }
  }

  /**
   * Idempotent in both directions. The reader is started only when the receiver is registered;
   * unregistering does not call any stop method.
   */
  private void registerCardReadReceiver(boolean shouldRegister) {
    if (shouldRegister) {
      if (!cardReaderRegistered) {
        cardReaderRegistered = true;
        cardReader.register(cardReadReceiver);
        cardReader.start();
      }
    } else {
      if (cardReaderRegistered) {
        cardReader.unregister(cardReadReceiver);
        cardReaderRegistered = false;
      }
    }
  }

  /**
   * The open order was deleted elsewhere. Dialog 101 explains this, and dismissing it, in
   * onAlertDialogFragmentDismiss, creates a new order.
   */
  @Override
  protected void onOrderDeleted() {
    showOrderDeleted();
  }

  private void showOrderDeleted() {
    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(101)
        .setTitle(R.string.error)
        .setMessage(R.string.err_order_not_found)
        .setCancelable(true)
        .setPositiveButton(R.string.ok);

    DialogFragment d = builder.create();
    // Shown directly through the fragment manager under the "dialog" tag, rather than through
    // showDialog.
    d.show(getFragmentManager(), "dialog");
  }

  @Override public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return true;
  }

  @Override public Menu onCreateNavigationMenu(Bundle savedInstanceState,
                                               CommonNavigationView navigationView) {
    return navigationView.inflateMenu(R.menu.register_navigation_menu, getMenuInflater());
  }

  /**
   * The orders item launches the order list and then re-checks the app item, so the drawer keeps
   * showing the register as the current screen.
   */
  @Override public boolean onNavigationItemSelected(int itemId) {
    boolean handled = true;
    switch (itemId) {
      case R.id.menu_orders:
        launchOrders();
        getNavigation().getNavigationView().setMenuItemChecked(R.id.menu_app_name);
        break;

      default:
        handled = super.onNavigationItemSelected(itemId);
        break;
    }
    return handled;
  }

  @Override
  public void onAlertDialogFragmentDismiss(int dialogId, String tag) {
    super.onAlertDialogFragmentDismiss(dialogId, tag);
    switch (dialogId) {
      case 101:
        createOrder(mOnOrderCreatedListener);
        break;
    }
  }

  /**
   * The old order is saved and replaced by a new one. The saved-for-later broadcast runs inside
   * saveAndCreateOrder before any new order exists, so getOrder still returns the saved order
   * there. The grid is then reset for the next order.
   */
  @Override public void onSaveOrderClicked() {
    saveAndCreateOrder(new Runnable() {
      @Override public void run() {
        broadcastOrderSavedForLater(getOrder().getId());
      }
    });
    Snackbar.make(findViewById(R.id.mainFragment), R.string.paySaved, Snackbar.LENGTH_LONG).show();
    showInitialFragment();
  }

  @Override public void onPayClicked() {
    startPay(null, null);
  }

  /**
   * Receipt handling follows the receipt properties: firing to order printers takes precedence
   * over printing an order receipt, and neither happens when the properties are missing. A new
   * order is then started.
   */
  public void onFastPayOrder() {
    if (getOrder() != null) {
      ReceiptProperties rp = clover.getReceiptProperties();
      if (rp != null && rp.shouldFireOrderReceiptOnPay()) {
        fireOrder(rp.isPrintManuallyIfItemNotPrinted());
      } else if (rp != null && rp.shouldPrintOrderReceiptOnPay()) {
        printOrder(getOrder());
      }
    } else {
      ALog.i(this, "getOrder() is null, will not print order receipts");
    }

    saveAndCreateOrder(null);

    // Redraws the item grid fragment
    showInitialFragment();
  }

  /**
   * The pre-auth snackbar is dismissed first. The broadcast runs only when an order exists. An
   * order with unsaved changes is saved before the new one is created in the save callback, so the
   * replacement never starts before the save finishes.
   */
  private void saveAndCreateOrder(final Runnable broadcastRunnable) {
    Order order = getOrder();

    if (mPreAuthSnackbar != null) {
      mPreAuthSnackbar.dismiss();
      mPreAuthSnackbar = null;
    }

    if (order != null) {
      if (broadcastRunnable != null) {
        broadcastRunnable.run();
      }
      if (order.containsChanges()) {
        saveOrderAsync(new BaseOrderActivity.OnOrderSavedListener() {
          @Override public void onOrderSaved(Order order) {
            createOrder(mOnOrderCreatedListener);
          }
        });
      } else {
        createOrder(mOnOrderCreatedListener);
      }
    }
    else {
      createOrder(mOnOrderCreatedListener);
    }
  }

  private void broadcastOrderSavedForLater(final String orderId) {
    Intent intent = new Intent("com.calvotro.intent.action.ORDER_SAVED");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    sendBroadcast(intent);
  }

  /**
   * Sent with null from onStop, which clears the active order for listeners while this screen is
   * not visible.
   */
  private void broadcastActiveOrder(String orderId) {
    Intent intent = new Intent("clover.intent.action.ACTIVE_REGISTER_ORDER");
    intent.putExtra("clover.intent.extra.ORDER_ID", orderId);
    sendBroadcast(intent);
  }

  private void broadcastOrderBuildStart(String orderId) {
    Intent intent = new Intent("clover.intent.action.V1_ORDER_BUILD_START");
    intent.putExtra("clover.intent.extra.ORDER_ID", orderId);
    sendBroadcast(intent);
  }

  private void broadcastOrderBuildStop(String orderId) {
    Intent intent = new Intent("clover.intent.action.V1_ORDER_BUILD_STOP");
    intent.putExtra("clover.intent.extra.ORDER_ID", orderId);
    sendBroadcast(intent);
  }

  /**
   * The confirmation text differs when the order holds pre-auths, because deleteOrder voids them
   * as well.
   */
  public void showDeleteOrderDialog() {

    int messageId = getOrder().isNotEmptyPreAuths() ?
        R.string.delete_confirmation_with_pre_auth :
        R.string.delete_confirmation;

    new AlertDialog.Builder(this).setTitle(R.string.deleteOrderTitle)
        .setMessage(messageId)
        .setNegativeButton(R.string.deleteOrderNo, null)
        .setPositiveButton(R.string.deleteOrderYes, new DialogInterface.OnClickListener() {

          @Override public void onClick(DialogInterface dialog, int which) {
            deleteOrder();
          }
        })
        .show();
  }

  /**
   * Behind a non-cancelable progress dialog, every pre-auth is voided online and then the order is
   * deleted online. Any exception stops the sequence and reports failure, so a failed void leaves
   * the order undeleted.
   */
  private void deleteOrder() {

    Order order = getOrder();
    final String orderId = getOrder().getId();
    final ProgressDialog mDialog = new ProgressDialog(this);

    mDialog.setMessage(getString(R.string.deleting_order));
    mDialog.setCancelable(false);
    mDialog.show();

    new ConnectorSafeAsyncTask<Void, Void, Boolean>(this) {
      @Override protected Boolean doInBackground(Void... params) {
        OrderConnector orderConnector = (OrderConnector) getConnector("order");
        boolean rc = false;
        try {
          if(order.isNotEmptyPreAuths()) {
            for (Payment preAuth : order.getPreAuths()) {
              orderConnector.voidPreAuthOnline(orderId, preAuth.getId(), null, VoidReason.USER_CANCEL, null);
            }
          }
          rc = orderConnector.deleteOrderOnline(orderId);
        } catch (Exception e) {
          ALog.e(PointOfSaleActivity.this, e, "Unable to delete an order with id = %s", orderId);
        }
        return rc;
      }

      @Override
      protected void onSafePostExecute(Boolean result) {
        super.onSafePostExecute(result);

        mDialog.dismiss();

        // On success a fresh order starts and a grid still in the main container clears its
        // selection state; on failure the old order stays and an error dialog appears.
        if (result) {
          createOrder(mOnOrderCreatedListener);

          Fragment mainFragment = getFragmentManager().findFragmentById(R.id.mainFragment);
          if (mainFragment != null && mainFragment instanceof InventoryGridFragment) {
            ((InventoryGridFragment) mainFragment).clearOrder();
          }
        } else {
          Utils.showErrorDialog(PointOfSaleActivity.this, R.string.error, R.string.error_deleting_order);
        }
      }
    }.execute();
  }

  /**
   * Any customer mode state other than DISABLED hands the order to the customer-facing activity.
   */
  @Override protected void onCustomerModeChanged(CustomerMode.State state) {
    if (state != CustomerMode.State.DISABLED) {
      startCustomerFacingOrderActivity();
    }
  }

  /**
   * While modifiers are invalid, the pay, order list, fast pay and header panels are disabled;
   * together with onBackPressed this keeps a line item from being left with required modifiers
   * missing.
   */
  @Override public void onModifiersValid(boolean isValid) {
    if (mPayFragment != null) {
      mPayFragment.setEnabled(isValid);
    }
    if (mRegisterOrderListFragment != null) {
      mRegisterOrderListFragment.setEnabled(isValid);
    }
    if (mFastPayFragment != null) {
      mFastPayFragment.setEnabled(isValid);
    }
    if (mOrderHeaderFragment != null) {
      mOrderHeaderFragment.setEnabled(isValid);
    }
  }

  /**
   * The build-start broadcast repeats on resume only for an open order that is not yet complete.
   */
  @Override public void onResume() {
    super.onResume();
    if (!TextUtils.isEmpty(getOrderId()) && !mOrderComplete) {
      broadcastOrderBuildStart(getOrderId());
    }
  }

  /**
   * On start the current order, if any, is announced as active again; onStop clears it.
   */
  @Override protected void onStart() {
    super.onStart();
    if (!TextUtils.isEmpty(getOrderId())) {
      broadcastActiveOrder(getOrderId());
    }
  }

  @Override protected void onStop() {
    super.onStop();
    broadcastActiveOrder(null);
  }

  public boolean fastPayEnabled() {
    return mFastPayEnabled;
  }

  /**
   * Ignored while finishing. Otherwise the fast pay panel follows the same rule as in
   * updateFragments: the setting must be on and the order must have line items.
   */
  private void onFastPaySettingChanged() {
    if (isFinishing()) return;

    if (mFastPayEnabled && getOrder()!=null && getOrder().isNotEmptyLineItems()) {
      showFastPayFragment();
    } else {
      hideFastPayFragment();
    }
  }

  /**
   * Acts only on an actual change, so repeated polls with the same value do not touch the
   * fragments. The grid also re-lays out its fast pay area.
   */
  final void onFastPaySettingsRead(boolean isFastPayEnabled) {
    if (isFastPayEnabled != mFastPayEnabled) {
      mFastPayEnabled = isFastPayEnabled;
      onFastPaySettingChanged();
      if (findInventoryFragment() != null) {
        findInventoryFragment().updateFastPayLayout();
      }
    }
  }

  /**
   * The stored pre-auth state is recomputed when the setting, the default amount, gateway
   * tip-adjust support or the plan's add-auth option differs from the stored values.
   */
  final void onPreAuthSettingsRead(boolean isPreAuthEnabled, long defaultPreAuthAmount) {
    boolean isTipAdjustSupported = clover.isGatewaySupportsTipAdjust();
    boolean isShowAddAuthToOrder = getServicePlan().isShowAddAuthToOrder();
    if(isPreAuthEnabled != mIsPreAuthSettingEnabled
      || defaultPreAuthAmount != mDefaultPreAuthAmount
      || isTipAdjustSupported != mIsTipAdjustSupported
      || isShowAddAuthToOrder != mIsShowAddAuthToOrder){
      // Pre-auth is offered only when all three conditions hold. For example, with the setting on
      // and the plan allowing it, but a gateway without tip adjust, swipes offer payment only.
      mIsPreAuthSettingEnabled = isPreAuthEnabled && isShowAddAuthToOrder && isTipAdjustSupported;
      mIsTipAdjustSupported = isTipAdjustSupported;
      mIsShowAddAuthToOrder = isShowAddAuthToOrder;
      mDefaultPreAuthAmount = defaultPreAuthAmount;
      mPayActionState.setPreAuthEnabled(mIsPreAuthSettingEnabled);
    }
  }

  /**
   * The receipt is told whether the order is now fully paid.
   */
  public void printFastPayCustomerReceipt(String paymentId) {
    boolean isOrderComplete = OrderUtils.isComplete(getOrder());
    printCustomerReceipt(paymentId, isOrderComplete, false);
  }

  /**
   * Shows the change due from a fast pay for 3 seconds. On a completed order, tapping it refunds
   * the whole payment offline for employees with REFUND_PAYMENTS, opens the cash drawer and prints
   * a customer refund receipt.
   */
  public void showRefundPopupWindow(String changeString, final Payment payment, final Order order) {
    // A popup still waiting to close has its timer cancelled, so it cannot fire against the new
    // popup's runnable field.
    if (mFastPayPopupWindowRunnable != null) {
      mHandler.removeCallbacks(mFastPayPopupWindowRunnable);
    }
    LayoutInflater inflater = getLayoutInflater();
    View v = inflater.inflate(R.layout.quick_refund_popup, null);
    ((TextView) v.findViewById(R.id.fastPayChangedAmount)).setText(changeString);
    ((TextView) v.findViewById(R.id.fastPayRefundText)).setText(getResources().getString(R.string.change_due, ""));

    // The popup does not take focus, so the register underneath keeps receiving input.
    final PopupWindow popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, false);
    // Refunds are offered only on a completed order; otherwise the tappable area is removed.
    if (OrderUtils.isComplete(order)) {
      v.findViewById(R.id.fastPayClickable).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          popupWindow.setTouchable(false);
          popupWindow.getContentView().findViewById(R.id.refundPrompt).setVisibility(View.GONE);
          final TextView systemMessage = (TextView) popupWindow.getContentView().findViewById(R.id.refundSystemMessage);
          systemMessage.setVisibility(View.VISIBLE);
          systemMessage.setText(R.string.processing_refund);
          new ConnectorSafeAsyncTask<Void, Void, Refund>(PointOfSaleActivity.this) {
            // Set in the background step and read afterwards, so the result text can tell a
            // refused refund from a failed one.
            boolean permitted = false;

            @Override protected Refund doInBackground(Void... params) {
              Refund refund = constructRefund(payment, order);
              Refund newRefund = null;
              // Nothing is attempted without a constructed refund and an employee id; the result
              // then stays null and the error text is shown.
              if (refund != null && getEmployee().getId() != null) {
                try {
                  permitted = new Roles(getContext(), getAccount()).isPermissionAllowed(
                      "REFUND_PAYMENTS", (String) null, getEmployee().getId(), null);
                  if (permitted) {
                    newRefund = getOrderConnector().addRefundOffline(order.getId(), refund);
                    List<Refund> refunds;
                    // The new refund is added to the payment's in-memory refund list, so the
                    // printed receipt includes it.
                    if (payment.isNotNullRefunds()) {
                      refunds = payment.getRefunds();
                    } else {
                      refunds = new ArrayList<>();
                    }
                    refunds.add(newRefund);
                    payment.setRefunds(refunds);
                    openCashDrawer();
                  }
                } catch (RemoteException | ClientException | ServiceException | BindingException e) {
                  ALog.w(this, "Exception when adding refund offline", e);
                }
              }
              return newRefund;
            }

            @Override protected void onSafePostExecute(Refund newRefund) {
              // Updates only a popup whose message is still showing; if the 3 second timer already
              // closed it, nothing is rescheduled.
              if (systemMessage.isShown()) {
                if (getMerchant() != null && getMerchant().getCurrency() != null && newRefund != null && newRefund.getAmount() != null) {
                  systemMessage.setText(getResources().getString(R.string.refund_success,
                      CurrencyUtils.longToAmountString(getMerchant().getCurrency(), newRefund.getAmount())));
                  printRefundReceipt(payment);
                } else {
                  if (!permitted) {
                    systemMessage.setText(getResources().getString(R.string.refund_not_permitted));
                  } else {
                    systemMessage.setText(getResources().getString(R.string.refund_error));
                  }
                }
                // After the result is shown, the dismiss timer restarts, giving the message its
                // full 3 seconds.
                mHandler.removeCallbacks(mFastPayPopupWindowRunnable);
                mFastPayPopupWindowRunnable = new Runnable() {
                  @Override public void run() {
                    if (!isFinishing() && popupWindow.isShowing()) {
                      popupWindow.dismiss();
                    }
                    mFastPayPopupWindowRunnable = null;
                  }
                };
                mHandler.postDelayed(mFastPayPopupWindowRunnable, 3000);
              }
            }
          }.execute();
          // The tap also restarts the timer at once, so the processing message stays up while the
          // refund runs.
          mHandler.removeCallbacks(mFastPayPopupWindowRunnable);
          mFastPayPopupWindowRunnable = new Runnable() {
            @Override public void run() {
              if (!isFinishing() && popupWindow.isShowing()) {
                popupWindow.dismiss();
              }
              mFastPayPopupWindowRunnable = null;
            }
          };
          mHandler.postDelayed(mFastPayPopupWindowRunnable, 3000);
        }
      });
    } else {
      v.findViewById(R.id.fastPayClickable).setVisibility(View.GONE);
    }

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    popupWindow.setAnimationStyle(R.style.popupWindowAnimationStyle);

    // The popup is placed horizontally centred, at the screen height minus a fixed offset measured
    // from the top. For example, a 1920 pixel screen with a 200 pixel offset puts its top edge
    // 1720 pixels down.
    popupWindow.showAtLocation((View) findViewById(R.id.mainLayout), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0,
        (int) (metrics.heightPixels - getResources().getDimension(R.dimen.popup_window_vertical_offset)));

    mFastPayPopupWindowRunnable = new Runnable() {
      @Override public void run() {
        if (!isFinishing() && popupWindow.isShowing()) {
          popupWindow.dismiss();
        }
        mFastPayPopupWindowRunnable = null;
      }
    };
    mHandler.postDelayed(mFastPayPopupWindowRunnable, 3000);
  }

  /**
   * Returns null when either argument is missing. Otherwise it builds a refund of the full payment
   * amount by the current employee, with a new id.
   */
  private Refund constructRefund(Payment payment, Order order) {
    if (payment == null || order == null) {
      return null;
    }
    Refund refund = new Refund();
    refund.setCreatedTime(System.currentTimeMillis());
    refund.setClientCreatedTime(System.currentTimeMillis());
    Reference employee = new Reference();
    employee.setId(getEmployee().getId());
    refund.setEmployee(employee);
    Reference paymentRef = new Reference();
    paymentRef.setId(payment.getId());
    refund.setPayment(paymentRef);
    refund.setAmount(payment.getAmount());
    long taxAmount = 0;
    if(payment.isNotNullTaxAmount()) {
      taxAmount = payment.getTaxAmount();
    }
    // Tax is prorated on what remains after earlier refunds: round(remaining / amount × tax). For
    // example, amount 1000, remaining 600 and tax 80 give 48. A zero amount gives zero tax, which
    // avoids dividing by zero.
    refund.setTaxAmount(payment.getAmount() == 0 ? 0 : Math.round((double)OrderUtils.amountAfterRefunds(payment)/payment.getAmount()*taxAmount));
    refund.setTaxableAmountRates(OrderUtils.remainingTaxableAmounts(payment));
    // The service charge share is computed from the same remaining and total amounts.
    refund.setServiceChargeAmount(OrderUtils.calcualteRefundServiceChargeAmount(order, OrderUtils.amountAfterRefunds(payment), payment.getAmount()));
    refund.setId(Ids.nextBase32Id());
    // Every line item that has an id is referenced; the list is left unset when none has one.
    List<Reference> lineItemReferences = new ArrayList<>();
    for(LineItem lineItem: order.getLineItems()) {
      if(lineItem.getId() != null) {
        lineItemReferences.add(new Reference().setId(lineItem.getId()));
      }
    }
    if(lineItemReferences.size() > 0) {
      refund.setLineItems(lineItemReferences);
    }
    return refund;
  }

  /**
   * Prints the customer copy of a refund receipt for the payment, with no reason text.
   */
  private void printRefundReceipt(Payment payment) {
    PrintJob pj = new StaticPaymentPrintJob.Builder()
        .payment(payment)
        .reason(null)
        .flag(PrintJob.FLAG_REFUND | PrintJob.FLAG_CUSTOMER)
        .build();
    print(pj);
  }

  /**
   * When the plan has no order printers, the order is only saved and replaced. Otherwise the
   * background step writes pending changes, fires to the kitchen only if some line item is
   * unprinted, and reports whether the fire left items unprinted.
   */
  public void fireOrder(final boolean requireAllItemsToPrint) {
    if(!servicePlan.isShowOrderPrinters()) {
      onSaveOrderClicked();
      ALog.i(this, "Service plan does not allow printing order receipts");
    } else {
      new OrderConnectorAsyncTask<Boolean>(this) {
        @Override protected Pair<Order, Boolean> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
            throws RemoteException, ClientException, ServiceException, BindingException {
          boolean anyNotPrinted = false;
          boolean fireResult = false;
          // Changes are written before firing, so the printers receive the order as it stands now.
          if (currentOrder.containsChanges()) {
            orderConnector.updateOrder(currentOrder);
          }
          if (currentOrder.getLineItems() != null) {
            for (LineItem lineItem : currentOrder.getLineItems()) {
              if (!lineItem.getPrinted()) {
                anyNotPrinted = true;
                break;
              }
            }
          }
          if (anyNotPrinted) {
            fireResult = orderConnector.fire2(currentOrder.getId(), requireAllItemsToPrint);
          }
          // Manual printing is needed only when something was unprinted and the fire did not
          // succeed.
          boolean needToPrint = anyNotPrinted && !fireResult;
          return new Pair<>(currentOrder, needToPrint);
        }

        @Override protected void onSafePostExecute(Order currentOrder, Boolean needToPrint) {
          ReceiptProperties rp = clover.getReceiptProperties();
          // The order is saved and replaced before the manual print screen opens, which then works
          // on the old order by id.
          onSaveOrderClicked();
          if (needToPrint && (rp.shouldFireOrderReceiptOnPay() || rp.shouldFireOrderReceiptOnSave())
              && rp.isPrintManuallyIfItemNotPrinted()) {
            LineItemPrintActivity.start(PointOfSaleActivity.this, currentOrder.getId(), Category.ORDER);
          }
        }
      }.execute();
    }
  }

  /**
   * Prints from a copy of the given order. When the current order has changes, the order is
   * updated first and the copy is taken from the updated result. An order whose items were all
   * printed before is printed as a reissue, and the job marks items printed.
   */
  public void printOrder(final Order changedOrder) {
    if (!servicePlan.isShowOrderPrinters()) {
      ALog.i(this, "Service plan does not allow printing order recpts");
    } else {
      new OrderConnectorAsyncTask<Void>(this) {
        @Override protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
            throws RemoteException, ClientException, ServiceException, BindingException {

          // The snapshot copy is what gets printed, so later edits to the live order do not change
          // the receipt.
          Order snapshot = new Order(changedOrder);
          if (currentOrder.containsChanges()) {
            snapshot = new Order(orderConnector.updateOrder(changedOrder));
          }
          if (clover.getReceiptProperties().shouldPrintOrderReceiptOnPay()) {
            // For example, reprinting an order whose every item was already printed carries the
            // reissue flag; an order with any new item prints normally.
            int flag = OrderUtils.isAllItemsPrinted(snapshot, null) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
            PrintJob pj = new StaticOrderPrintJob.Builder()
                .markPrinted(true)
                .order(snapshot)
                .flag(flag)
                .build();
            print(pj);
          }
          return new Pair<>(snapshot, null);
        }
      }.execute();
    }
  }

  /**
   * Exposed so the hosted fragments can ask the same pay and pre-auth state the swipe paths use.
   */
  public PayActionState getPayActionState() {
    return mPayActionState;
  }

  @Override protected boolean isAppCompat() {
    return true;
  }

  public void showOrderListFragment(){
    stackFragment(RegisterOrderListFragment.newInstance(true, true), R.id.mainFragment);
  }

  /**
   * Does nothing but log when the order id or the discount list is missing or empty. Otherwise the
   * discounts are deleted through the order connector, and refreshActivity then re-evaluates the
   * panels for the updated order.
   */
  @Override
  public void removeOrderDiscounts(String orderId, final List<String> discountIds) {
    if(orderId != null && discountIds != null && !discountIds.isEmpty()) {
      new OrderConnectorAsyncTask<Void>(this) {
        @Override protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
                throws RemoteException, ClientException, ServiceException, BindingException {
          Order order = orderConnector.deleteDiscounts(orderId, discountIds);
          return new Pair<>(order, null);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, Void aVoid) {
          super.onSafePostExecute(newOrder, aVoid);
          refreshActivity();
        }
      }.execute();
    } else {
      ALog.e(this, "Order id or discount Ids is null");
    }
  }
}
