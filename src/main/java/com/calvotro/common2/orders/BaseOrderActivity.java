/*
 * Hosts one order in an Android activity: it works out an order ID from saved state or intent
 * extras, loads that order in the background through the order service connector, and hands it to
 * the subclass and to registered listeners. onCreate picks the ID and transaction settings, and
 * onStart fetches the connector and subscribes to order changes. onSetupComplete starts the first
 * load, and onOrderUpdated reloads on outside changes. Results from started activities are stashed
 * by onActivityResult and delivered with the next order passed to setOrder. Load, create and
 * delete failures become dialogs whose dismissal can finish the activity, and customer receipts
 * are printed through print jobs.
 */
package com.calvotro.common2.orders;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotro.common.activities.InventoryConnectorSource;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.fragments.AlertDialogFragment;
import com.calvotro.common.util.KeyboardHelper;
import com.calvotro.common.util.Launch;
import com.calvotro.common2.CommonProgressBarActivity;
import com.calvotro.common2.PayActivityIntent;
import com.calvotro.common2.R;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.TransactionSettingsResolver;
import com.calvotro.common2.orders.v3.CustomPendingPayment;
import com.calvotro.common2.orders.v3.OrderSource2;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.PendingPayment;
import com.calvotro.common2.payments.PayIntent;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.inventory.InventoryConnector;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.order.OrderV31Connector;
import com.calvotro.sdk.v3.payments.TransactionSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseOrderActivity extends CommonProgressBarActivity implements InventoryConnectorSource, OrderSource2, OrderV31Connector.OnOrderUpdateListener {

  /**
   * Static, so shared by every instance, and keyed by payment ID. Being a LinkedHashMap in
   * insertion order whose removeEldestEntry fires once size passes 10, the eleventh distinct put
   * evicts the first key inserted, so at most 10 IDs are kept.
   */
  private static final Map<String, Boolean> customerReceiptPrinted = new LinkedHashMap<String, Boolean>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
      return size() > 10;
    }
  };
  /**
   * Same 10-entry, oldest-first eviction rule as customerReceiptPrinted.
   */
  private static final Map<String, Boolean> merchantReceiptPrinted = new LinkedHashMap<String, Boolean>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
      return size() > 10;
    }
  };
  private static final String TAG = BaseOrderActivity.class.getSimpleName();
  private Order mOrder;
  private OrderConnector mOrderConnector;
  private String mOrderId = null;
  private boolean isTopLevel;
  private PendingPayment pendingPayment = null;
  private TransactionSettings transactionSettings = null;

  private final List<OnOrderLoadedListener> mOnOrderLoadedListeners = new ArrayList<>();
  private Intent orderLoadedActivityResultData = null;
  private Integer orderLoadedActivityResultRequestCode = null;
  private Integer orderLoadedActivityResultResultCode = null;

  protected Handler mHandler = new Handler();

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // State is saved only when an order with a non-empty ID is held, so the pending payment and
    // transaction settings are not saved otherwise, and a restore then sees null for all three.
    if (!(mOrder == null || TextUtils.isEmpty(mOrder.getId()))) {
      outState.putString("com.calvotro.intent.extra.ORDER_ID", mOrder.getId());
      outState.putParcelable("pendingPayment", pendingPayment);
      outState.putParcelable("transactionSettings", transactionSettings);
    }
    ALog.d(this, " %s onSaveInstanceState() orderId: %s", this, mOrder != null ? mOrder.getId() : null);
  }

  public void setPendingPayment(long amount) {
    this.pendingPayment = new CustomPendingPayment(amount);
  }

  public void removePendingPayment() {
    this.pendingPayment = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored state takes priority over the intent. An empty saved ID leaves mOrderId null, which
    // the check below treats as having no order.
    if (savedInstanceState != null) {
      String savedOrderId = savedInstanceState.getString("com.calvotro.intent.extra.ORDER_ID");
      pendingPayment = savedInstanceState.getParcelable("pendingPayment");
      transactionSettings = savedInstanceState.getParcelable("transactionSettings");
      if (!TextUtils.isEmpty(savedOrderId)) {
        mOrderId = savedOrderId;
      }
    } else {
      // The "com.calvotro.intent.extra.ORDER_ID" extra wins over "clover.intent.extra.ORDER_ID" when
      // both are present.
      if (getIntent().hasExtra("com.calvotro.intent.extra.ORDER_ID")) {
        mOrderId = getIntent().getStringExtra("com.calvotro.intent.extra.ORDER_ID");
      } else {
        mOrderId = getIntent().getStringExtra("clover.intent.extra.ORDER_ID");
      }
      // An explicit transaction-settings extra is used as is; otherwise the settings come from a
      // PayIntent built from the same launching intent.
      if (getIntent().hasExtra("clover.intent.extra.TRANSACTION_SETTINGS")) {
        transactionSettings = getIntent().getParcelableExtra("clover.intent.extra.TRANSACTION_SETTINGS");
      } else {
        PayIntent payIntent = new PayIntent.Builder().intent(getIntent()).build();
        transactionSettings = payIntent.transactionSettings;
      }
    }
    // finish() does not return, so the action bar setup below still runs for an activity that is
    // closing.
    if (TextUtils.isEmpty(mOrderId) && !isCreatesNewOrder()) {
      ALog.e(this, "no order ID");
      finish();
    }

    if (getSupportActionBar() != null) {
      // The up arrow is shown only when the activity is not top level; the support action bar is
      // preferred, with the platform one as fallback.
      getSupportActionBar().setDisplayHomeAsUpEnabled(!isTopLevel);

    } else if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(!isTopLevel);
    }
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    super.onActiveEmployeeChanged(employee);
    // Refreshes only once setup is done, while not finishing, and with a non-null employee, so
    // early callbacks during startup are ignored.
    if (isSetupComplete() && !isFinishing() && employee != null) {
      refreshActivity();
    }
  }

  @Override
  public void onCloverChanged(Clover clover) {
    super.onCloverChanged(clover);
    // Uses the same guard as onActiveEmployeeChanged, but checks the inherited employee field,
    // because the callback argument here is the device object.
    if (isSetupComplete() && !isFinishing() && employee != null) {
      refreshActivity();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The progress bar shows on every resume if the subclass asks for it; onSetupComplete and the
    // load tasks hide it again.
    showProgress(isShowProgressDuringSetup());
  }

  /**
   * No-op hook for subclasses, called after setup completes and after employee, device or
   * test-mode changes.
   */
  public void refreshActivity() {

  }

  /**
   * Creates a new TransactionSettingsResolver based on the current Clover device state and the
   * current order's transaction settings.
   *
   * @return a new TransactionSettingsResolver
   */
  public TransactionSettingsResolver transactionSettingsResolver() {
    return new TransactionSettingsResolver(clover, transactionSettings);
  }

  @Override
  public void updateTestModeDisplay() {
    super.updateTestModeDisplay();
    // Same guard as the employee and device callbacks.
    if (isSetupComplete() && !isFinishing() && employee != null) {
      refreshActivity();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The connector is fetched again on every start, and getOrderConnector returns null until
    // then. Registering here and removing in onStop means change events arrive only while the
    // activity is started.
    mOrderConnector = (OrderConnector) getConnector("order");
    mOrderConnector.addOnOrderChangedListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mOrderConnector != null)
      mOrderConnector.removeOnOrderChangedListener(this);
  }

  @Override
  protected boolean onSetupComplete() {
    // With an order ID the spinner stays up until the async load returns. refreshActivity runs
    // right away, before that load ends, so subclasses must cope with a null order there.
    if (super.onSetupComplete()) {
      ALog.d(this, "%s orderId = %s", this, mOrderId);
      if (!TextUtils.isEmpty(mOrderId)) {
        showProgress(true);
        loadOrderFromService();
      } else {
        showProgress(false);
      }
      if (!isFinishing()) {
        refreshActivity();
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onHomePressed() {
    Launch.startRegister(this);
  }

  protected boolean isShowLoadingSpinner() {
    return true;
  }

  protected boolean isShowProgressDuringSetup() {
    return true;
  }

  protected void showProgress(boolean show) {
    if (show) {
      showProgressBar();
      // When the subclass turns off the loading spinner, the progress bar is still shown but its
      // spinner view is hidden.
      if (!isShowLoadingSpinner())
        progressBarView.setVisibility(View.GONE);
    } else {
      hideProgressBar();
    }
  }

  @Override
  public void onOrderUpdated(String orderId, boolean selfChange) {
    // Reloads only for the order this activity holds, only while it is neither stopped nor
    // finishing, only after setup, and only for changes made elsewhere (selfChange false), so its
    // own saves do not trigger a reload.
    if (!TextUtils.isEmpty(mOrderId) && mOrderId.equals(orderId)) {
      if (!isActivityStopped() && !isFinishing()) {
        if (isSetupComplete() && !selfChange) {
          ALog.d(this, "%s orderId = %s", this, mOrderId);
          loadOrderFromService();
        }
      }
    }
  }

  protected boolean isCreatesNewOrder() {
    return false;
  }

  protected void onOrderLoadedActivityResult(int requestCode, int resultCode, Intent data, Order order) {
  }

  public void setPaymentAmount(long amount) {
    setPendingPayment(amount);
  }



  protected abstract void onOrderLoaded(Order order);

  public void createOrder(final OnOrderCreatedListener onOrderCreatedListener) {
    OrderAnalytics.orderCreated();
    // The old order is captured before onPreExecute clears mOrder, so the log after creation can
    // still show its ID.
    final Order oldOrder = mOrder;
    new OrderConnectorAsyncTask<Void>(this) {
      @Override
      protected void onPreExecute() {
        showProgress(true);
        mOrder = null;
        mOrderId = null;
      }

      @Override
      protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
          throws RemoteException, ClientException, ServiceException, BindingException {
        // Unsaved edits to the current order are pushed first, so they are not lost when the new
        // empty order replaces it.
        if (currentOrder != null && currentOrder.containsChanges()) {
          orderConnector.updateOrder(currentOrder);
        }
        return new Pair<>(orderConnector.createOrder(new Order()), null);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, Void aVoid) {
        showProgress(false);
        removePendingPayment();
        ALog.d(this, "createNewOrder: new orderId=%s, old orderId=%s",
            mOrder != null ? mOrder.getId() : null,
            oldOrder != null ? oldOrder.getId() : null);
        // A null result shows the create-error dialog (id 99). Because mOrder was cleared in
        // onPreExecute, dismissing it finishes the activity unless an order was set in the
        // meantime.
        if (newOrder == null) {
          showOrderCreateError();
        } else if (onOrderCreatedListener != null) {
          onOrderCreatedListener.onOrderCreated(newOrder);
        }
      }
    }.execute();
  }

  public String getOrderId() {
    return mOrderId;
  }

  @Override
  public Order getOrder() {
    return mOrder;
  }

  public interface OrderSafeRunnable {
    void run(Order order);
  }

  /**
   * Run code on {@code order} if it's not null. Else, do nothing.
   *
   * @param runnable Interface to run code with order as a consumer.
   */
  public void getOrderAndRun(OrderSafeRunnable runnable) {
    Order order = getOrder();
    if ( order != null ) {
      ALog.d(this, "order is not null, will run on orderId: %s", order.getId());
      runnable.run(order);
    } else {
      ALog.e(this, "order is null, will not run");
    }
  }

  protected void loadOrderFromService() {
    ALog.d(this, "+loadOrderFromService: %s", mOrderId);
    if (!TextUtils.isEmpty(mOrderId)) {
      // The ID is copied to a final local, so a later change to mOrderId does not change which
      // order this task fetches.
      final String orderId = mOrderId;
      new OrderConnectorAsyncTask<RemoteException>(this) {
        @Override
        protected Pair<Order, RemoteException> doInBackgroundImpl(
            OrderConnector orderConnector, Order currentOrder)
                throws RemoteException, ClientException, ServiceException, BindingException {
          Order order = null;
          RemoteException error = null;
          try {
            order = orderConnector.getOrder(orderId);
          } catch (Exception e) {
            // Any failure is a load error; only a null order means the order is gone.
            ALog.e(BaseOrderActivity.class, e, "Exception while loading order %s", orderId);
            // Every failure is turned into a RemoteException so the UI step has one error type. A
            // TransactionTooLargeException is already a RemoteException and passes through
            // unchanged, which lets onOrderError pick the too-large message; an
            // IllegalStateException becomes a new RemoteException carrying its text.
            error = e instanceof RemoteException ? (RemoteException) e : new RemoteException(String.valueOf(e));
          }
          return Pair.create(order, error);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, RemoteException error) {
          showProgress(false);
          // An error takes priority over the null check, so a failed load is never reported as a
          // deleted order. A non-null order needs no handling here.
          if (error != null) onOrderError(error);
          else if (newOrder == null) onOrderDeleted();
        }
      }.execute();
    }
  }

  public interface OnOrderSavedListener {
    public void onOrderSaved(Order order);

    /** Called instead of onOrderSaved when the save fails. */
    default void onOrderSaveFailed() {
    }
  }


  public void saveOrderAsync(final OnOrderSavedListener onOrderSavedListener) {
    // Does nothing when no order is loaded. The listener hears onOrderSaved when the update returns
    // a non-null order, onOrderSaveFailed otherwise.
    if (mOrder != null) {
      new OrderConnectorAsyncTask<Void>(this) {
        @Override
        protected Pair<Order, Void> doInBackgroundImpl(OrderConnector orderConnector, Order currentOrder)
            throws RemoteException, ClientException, ServiceException, BindingException {
          // The order saved is the one the task passes in as current, not mOrder read directly.
          return new Pair<>(orderConnector.updateOrder(currentOrder), null);
        }

        @Override
        protected void onSafePostExecute(Order newOrder, Void aVoid) {
          if (onOrderSavedListener != null && newOrder != null) {
            onOrderSavedListener.onOrderSaved(newOrder);
          } else if (onOrderSavedListener != null) {
            onOrderSavedListener.onOrderSaveFailed();
          }
        }
      }.execute();
    }
  }

  @Override
  public String getBinName() {
    return null;
  }

  public boolean cashDrawer() {
    return true;
  }

  public void showInitialFragment() {
  }


  protected void printCustomerReceipt(String paymentId, boolean finalReceipt, boolean forceSignature) {
    // Nothing prints unless the resolver says receipts are handled by Clover. The payment is
    // recorded as printed before the merchant check, so it is recorded even when no merchant is
    // present.
    if (transactionSettingsResolver().shouldCloverHandleReceipts()) {
      setCustomerReceiptPrinted(paymentId, true);
      if (getMerchant() != null) {
        Order order = getOrder();

        // For a quick refund the payment ID is used as the credit ID, and only a credit receipt is
        // printed.
        if (OrderUtils.isQuickRefund(order)) {
          printCreditReceipt(paymentId, PrintJob.FLAG_NONE);
        } else {
          int flag = PrintJob.FLAG_CUSTOMER;
          if (forceSignature) {
            // Flags combine bitwise: a customer receipt with forced signature carries
            // FLAG_CUSTOMER | FLAG_FORCE_SIGNATURE.
            flag |= PrintJob.FLAG_FORCE_SIGNATURE;
          }
          PrintJob pj = new StaticPaymentPrintJob.Builder().paymentId(paymentId).order(getOrder()).flag(flag).build();
          print(pj);

          if (finalReceipt && shouldPrintOrderReceiptWithCustomerReceipt()) {
            // FLAG_REISSUE when all items are already printed. The job also marks the order printed.
            int printerFlag = OrderUtils.isAllItemsPrinted(order, null) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
            pj = new StaticOrderPrintJob.Builder().markPrinted(true).order(order).flag(printerFlag).build();
            print(pj);
          }
        }
      }
    }
  }

  private void printCreditReceipt(String creditId, int flags) {
    PrintJob pj = new StaticCreditPrintJob.Builder().creditId(creditId).order(getOrder()).flag(flags).build();
    print(pj);
  }


  private void setCustomerReceiptPrinted(String paymentId, boolean processed) {
    customerReceiptPrinted.put(paymentId, processed);
  }

  private boolean shouldPrintOrderReceiptWithCustomerReceipt() {
    // With no service plan, or with one that shows order printers, the receipt properties decide;
    // missing properties, or a plan that hides order printers, give false.
    if (servicePlan == null || servicePlan.isShowOrderPrinters()) {
      ReceiptProperties rp = getClover().getReceiptProperties();
      if (rp != null) return rp.shouldPrintOrderReceiptOnCustomerReceipt();
    }
    return false;
  }

  /**
   * The ID is synced at once, but the subclass and listeners hear of the order on a later
   * main-looper pass, so fields set here are visible to them. They get the order passed in, even
   * if mOrder has been replaced by then. A null order clears the ID and notifies no one.
   */
  public void setOrder(final Order order) {
    this.mOrder = order;
    ALog.d(this, "setOrder orderId = %s", order != null ? order.getId() : "null order");
    if (order == null) {
      mOrderId = null;
    } else {
      mOrderId = order.getId();
      // notify the activity and listeners on a later pass of the main looper
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // skip if the activity is finishing or already destroyed
          if (isFinishing() || isActivityDestroyed()) {
            return;
          }

          // The stashed activity result goes out before onOrderLoaded, so the subclass handles it
          // together with the order loaded after returning from the other activity.
          dispatchActivityResult(order);
          onOrderLoaded(order);
          if (!mOnOrderLoadedListeners.isEmpty()) {
            for (OnOrderLoadedListener listener : mOnOrderLoadedListeners) {
              listener.onOrderLoaded(order);
            }
          }
        }
      });
    }
    ALog.d(this, "setOrder orderId = %s", mOrderId);
  }

  private void dispatchActivityResult(Order order) {
    // Delivered only when both codes were stashed. All three fields are cleared afterwards in
    // every case, so a result is delivered at most once: a pay screen returning request 2 with
    // RESULT_OK reaches onOrderLoadedActivityResult with the next loaded order and not with later
    // ones.
    if (orderLoadedActivityResultRequestCode != null && orderLoadedActivityResultResultCode != null) {
      if (orderLoadedActivityResultData != null && orderLoadedActivityResultData.getExtras() != null) {
        Bundle extras = orderLoadedActivityResultData.getExtras();
        final int size = extras.size();
        ALog.i(this, "%s requestCode:%d resultCode:%d, data(%s)%s", this, orderLoadedActivityResultRequestCode, orderLoadedActivityResultResultCode, size, extras.toString());
      } else {
        ALog.i(this, "%s requestCode:%d resultCode:%d", this, orderLoadedActivityResultRequestCode, orderLoadedActivityResultResultCode);
      }
      onOrderLoadedActivityResult(orderLoadedActivityResultRequestCode, orderLoadedActivityResultResultCode, orderLoadedActivityResultData, order);
    }
    orderLoadedActivityResultRequestCode = null;
    orderLoadedActivityResultResultCode = null;
    orderLoadedActivityResultData = null;

  }

  public interface OnOrderLoadedListener {
    public void onOrderLoaded(Order order);
  }

  public void addOnOrderLoadedListener(OnOrderLoadedListener listener) {
    // Duplicates are allowed; a listener added twice is called twice per load, and one remove call
    // takes away only one of the entries.
    mOnOrderLoadedListeners.add(listener);
  }

  public void removeOnOrderLoadedListener(OnOrderLoadedListener listener) {
    if (mOnOrderLoadedListeners == null || mOnOrderLoadedListeners.isEmpty() || listener == null)
      return;
    mOnOrderLoadedListeners.remove(listener);
  }

  protected void onOrderDeleted() {
    showOrderDeleted();
  }

  private void showOrderDeleted() {
    // Dialog id 100 is the one whose dismissal always finishes the activity.
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(100)
        .setTitle(R.string.error).setMessage(R.string.err_order_not_found)
        .setCancelable(true).setPositiveButton(R.string.ok);

    final DialogFragment d = builder.create();
    d.show(getFragmentManager(), "dialog");
  }

  protected void onOrderError(RemoteException error) {
    // Binder calls throw TransactionTooLargeException when the data is too big for the
    // transaction, so that case gets its own message.
    if (error instanceof TransactionTooLargeException) {
      showOrderTooLarge();
    } else {
      showOrderLoadError();
    }
  }

  protected final void showOrderTooLarge() {
    // Id 99 is shared by the too-large, load-error and create-error dialogs, so all three are
    // dismissed the same way.
    new AlertDialogFragment.Builder(99)
        .setTitle(R.string.error).setMessage(R.string.err_order_too_large)
        .setCancelable(true).setPositiveButton(R.string.ok).create().show(getFragmentManager(), "dialog");
  }

  protected final void showOrderLoadError() {
    new AlertDialogFragment.Builder(99)
        .setTitle(R.string.error).setMessage(R.string.err_order_error)
        .setCancelable(true).setPositiveButton(R.string.ok).create().show(getFragmentManager(), "dialog");
  }

  protected final void showOrderCreateError() {
    new AlertDialogFragment.Builder(99)
        .setTitle(R.string.error).setMessage(R.string.err_order_create)
        .setCancelable(true).setPositiveButton(R.string.ok).create().show(getFragmentManager(), "dialog");
  }

  @Override
  public void onAlertDialogFragmentDismiss(int id, String tag) {
    super.onAlertDialogFragmentDismiss(id, tag);
    // Id 99 finishes only when no order is held, so an error after a successful load leaves the
    // screen usable; id 100 means the order is gone and always finishes.
    switch (id) {
      case 99: // order load/create error: finish if there is no order
        if (mOrder == null) {
          // attempt to quit as there is no order present
          finish();
        }
        break;
      case 100: // order deleted
        finish();
        break;
    }
  }

  /**
   * @return The connector for accessing the orders service. Null if the activity has not yet been started.
   */
  public OrderConnector getOrderConnector() {
    return mOrderConnector;
  }

  public static void startPay(final Activity activity, PayActivityIntent payActivityIntent, final int requestCode) {
    Intent payIntent = payActivityIntent.toIntent();
    // The amount set by setPaymentAmount goes along to the pay app.
    if (activity instanceof BaseOrderActivity) {
      // Only a BaseOrderActivity caller can attach the amount from setPaymentAmount; other
      // activities start pay without it.
      payIntent.putExtra("com.calvotro.intent.extra.PENDING_PAYMENT", ((BaseOrderActivity) activity).pendingPayment);
    }

    try {
      activity.startActivityForResult(payIntent, requestCode);
      // The pre-pay broadcast goes out only after the start call succeeds; if no activity handles
      // the intent, the failure is logged and nothing is broadcast.
      broadcastPayBeingClicked(activity, payActivityIntent.orderId);
    } catch (ActivityNotFoundException e) {
      ALog.e(BaseOrderActivity.class, e, "failed to start pay");
    }
  }

  private static void broadcastPayBeingClicked(Context context, String orderId) {
    Intent intent = new Intent("com.calvotro.intent.action.PRE_PAY");
    intent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
    context.sendBroadcast(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result is stashed rather than handled here; dispatchActivityResult applies it when
    // setOrder next receives an order.
    orderLoadedActivityResultData = data;
    orderLoadedActivityResultRequestCode = requestCode;
    orderLoadedActivityResultResultCode = resultCode;

  }

  // region inventory connector
  @Override
  public InventoryConnector getInventoryConnector() {
    // Looked up on each call rather than cached, unlike the order connector.
    return (InventoryConnector) getConnector("inventory");
  }

  @Override
  public void toastLong(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  public void hideKeyboard(EditText editText) {
    final KeyboardHelper keyboardHelper = new KeyboardHelper(this);
    keyboardHelper.hideKeyboard(editText);
  }

  public void showFragmentTitle(String title, View v) {
    BaseOrderFragment.showFragmentTitle(this, title, v);
  }

  /**
   * Convenience method to start a new fragment with a back stack transition.
   */
  @Override
  public void showFragment(Fragment fragment) {
    // Fragments are stacked into the mainFragment container, so layouts of subclasses need a view
    // with that ID.
    stackFragment(fragment, R.id.mainFragment);
  }

  public interface OnOrderCreatedListener {
    void onOrderCreated(Order order);
  }

  public interface OnOrderDeletedListener {
    public void onOrderDeleted();
  }
}
