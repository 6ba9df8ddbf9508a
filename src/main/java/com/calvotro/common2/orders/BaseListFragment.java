package com.calvotro.common2.orders;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.orders.v3.OrderSource2;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;
import com.calvotro.sdk.v3.order.Order;

/**
 * List fragment showing part of the current order of its BaseOrderActivity. Like CommonFragment it
 * copies merchant, employee and clover from the activity once the activity's setup is complete (seen
 * on resume or when the activity loads its order) and
 * passes on clover and employee changes only while it is live; like BaseOrderFragment it calls
 * onOrderLoaded whenever the activity loads the order after that.
 */
public abstract class BaseListFragment extends ListFragment
    implements CloverConnector.OnCloverChangedListener, EmployeeConnector.OnActiveEmployeeChangedListener {

  protected Merchant merchant = null;
  protected Employee employee = null;
  protected Clover clover = null;

  protected final Handler handler = new Handler();
  private boolean setupComplete;
  private boolean setupScheduled;

  /** Forwards list row clicks to onListItemClick; subclasses set it on the list view. */
  protected final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      onListItemClick((ListView) parent, v, position, id);
    }
  };

  private final BaseOrderActivity.OnOrderLoadedListener mOnOrderLoadedListener = new BaseOrderActivity.OnOrderLoadedListener() {
    @Override
    public void onOrderLoaded(Order order) {
      // The activity loads its order once its own setup is done, so a load seen before this
      // fragment's setup also starts that setup.
      if (isSetupComplete()) {
        handleOrderLoaded();
      } else {
        handleSetupComplete();
      }
    }
  };

  private final CloverConnector.OnCloverChangedListener mInternalCloverChangedListener = new CloverConnector.OnCloverChangedListener() {
    @Override
    public void onCloverChanged(Clover clover) {
      if (isLive()) {
        BaseListFragment.this.onCloverChanged(clover);
      }
    }
  };

  private final EmployeeConnector.OnActiveEmployeeChangedListener mInternalEmployeeChangeListener =
      new EmployeeConnector.OnActiveEmployeeChangedListener() {
        @Override
        public void onActiveEmployeeChanged(Employee employee) {
          if (isLive()) {
            BaseListFragment.this.onActiveEmployeeChanged(employee);
          }
        }
      };

  private boolean isLive() {
    Activity activity = getActivity();
    return activity != null && !activity.isFinishing() && !isDetached() && isSetupComplete();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final CommonActivity activity = getCommonActivity();
    if (activity != null && !activity.isFinishing()) {
      CloverConnector cloverConnector = getConnector("clover");
      if (cloverConnector != null) {
        cloverConnector.addOnCloverChangedListener(mInternalCloverChangedListener);
      }
      EmployeeConnector employeeConnector = getConnector("employee");
      if (employeeConnector != null) {
        employeeConnector.addOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    getOrderActivity().addOnOrderLoadedListener(mOnOrderLoadedListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    handleSetupComplete();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Set up again after the next resume, once the activity's own setup and order load are done.
    setupComplete = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    getOrderActivity().removeOnOrderLoadedListener(mOnOrderLoadedListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    setupComplete = false;
    final CommonActivity activity = getCommonActivity();
    if (activity != null) {
      CloverConnector cloverConnector = activity.getConnector("clover");
      if (cloverConnector != null) {
        cloverConnector.removeOnCloverChangedListener(mInternalCloverChangedListener);
      }
      EmployeeConnector employeeConnector = activity.getConnector("employee");
      if (employeeConnector != null) {
        employeeConnector.removeOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
      }
    }
  }

  /** Schedules this fragment's setup (again on each resume, as CommonFragment does) once the activity's setup is complete. */
  private boolean handleSetupComplete() {
    if (setupScheduled) {
      return true;
    }
    final CommonActivity activity = getCommonActivity();
    if (activity != null && !activity.isFinishing() && !isDetached() && isResumed()
        && activity.isSetupComplete()) {
      setupScheduled = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          setupScheduled = false;
          CommonActivity activity = getCommonActivity();
          if (activity != null && !activity.isFinishing() && !isDetached() && isResumed()
              && activity.isSetupComplete()) {
            merchant = activity.getMerchant();
            employee = activity.getEmployee();
            clover = activity.getClover();
            onSetupComplete();
            setupComplete = true;
          }
        }
      });
      return true;
    }
    return false;
  }

  private void handleOrderLoaded() {
    if (getActivity() == null || isDetached()) {
      return;
    }
    if (getOrder() != null) {
      onOrderLoaded();
    }
  }

  /** Runs once the activity's setup is complete; shows the order if one is loaded. */
  protected void onSetupComplete() {
    handleOrderLoaded();
  }

  protected abstract void onOrderLoaded();

  public boolean isSetupComplete() {
    return setupComplete;
  }

  public Order getOrder() {
    return ((OrderSource2) getActivity()).getOrder();
  }

  public BaseOrderActivity getOrderActivity() {
    return (BaseOrderActivity) getActivity();
  }

  protected CommonActivity getCommonActivity() {
    return (CommonActivity) getActivity();
  }

  @SuppressWarnings("unchecked")
  protected <S extends ServiceConnector> S getConnector(String type) {
    final CommonActivity activity = getCommonActivity();
    return activity != null ? (S) activity.getConnector(type) : null;
  }

  protected Account getAccount() {
    final CommonActivity activity = getCommonActivity();
    return activity != null ? activity.getAccount() : null;
  }

  protected void toastLong(String text) {
    final Activity activity = getActivity();
    if (activity != null) {
      Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
  }

  public Merchant getMerchant() {
    return merchant;
  }

  public Employee getEmployee() {
    return employee;
  }

  public Clover getClover() {
    return clover;
  }

  @Override
  public void onCloverChanged(Clover clover) {
    this.clover = clover;
    this.merchant = clover.getMerchant();
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    if (employee != null) {
      this.employee = employee;
    }
  }
}
