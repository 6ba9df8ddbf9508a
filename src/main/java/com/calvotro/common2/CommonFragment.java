/*
 * Base dialog fragment that waits for its hosting CommonActivity to finish setup, then copies the
 * activity's merchant, employee and clover into its own fields and calls onSetupComplete. In
 * onCreate it registers internal listeners with the "clover" and "employee" connectors, and it
 * removes them in onDestroy. Those listeners forward changes only while the activity exists and is
 * not finishing, the fragment is attached, setup is complete and the fragment is not dismissed. In
 * onResume it either starts setup at once or waits for the activity's setup-complete notice, and
 * it drops that wait in onPause.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.animation.Animator;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

public abstract class CommonFragment extends DialogFragment
    implements CloverConnector.OnCloverChangedListener, EmployeeConnector.OnActiveEmployeeChangedListener {

  protected Merchant merchant = null;
  protected Employee employee = null;
  protected Clover clover = null;
  private String token = null;

  protected final Handler handler = new Handler();
  private boolean setupComplete;
  private boolean dismissed;

  public interface CreateAnimatorCallback {
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim);
  }

  private CreateAnimatorCallback onCreateAnimatorCallback;

  private CommonActivity.OnSetupCompleteListener mOnSetupCompleteListener = new CommonActivity.OnSetupCompleteListener() {
    @Override
    public void onSetupComplete() {
      handleSetupComplete();
    }
  };

  /**
   * The guard drops changes that arrive before setup, after dismissal or while the activity is
   * finishing, so the subclass callback only sees a usable fragment.
   */
  private CloverConnector.OnCloverChangedListener mInternalCloverChangedListener = new CloverConnector.OnCloverChangedListener() {
    @Override
    public void onCloverChanged(Clover clover) {
      CommonActivity activity = (CommonActivity) getActivity();
      if (activity != null
          && !activity.isFinishing()
          && !isDetached()
          && isSetupComplete()
          && !dismissed) {
        CommonFragment.this.onCloverChanged(clover);
      }
    }
  };

  private EmployeeConnector.OnActiveEmployeeChangedListener mInternalEmployeeChangeListener =
      new EmployeeConnector.OnActiveEmployeeChangedListener() {
        @Override
        public void onActiveEmployeeChanged(Employee employee) {
          CommonActivity activity = (CommonActivity) getActivity();
          if (activity != null
              && !activity.isFinishing()
              && !isDetached()
              && isSetupComplete()
              && !dismissed) {
            CommonFragment.this.onActiveEmployeeChanged(employee);
          }
        }
      };

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final CommonActivity activity = (CommonActivity) getActivity();
    // If the activity is missing or finishing, no listeners are added; onDestroy's null checks
    // then still let it run.
    if (activity != null && !activity.isFinishing() && !dismissed) {
      CloverConnector cloverConnector = getConnector("clover");
      cloverConnector.addOnCloverChangedListener(mInternalCloverChangedListener);

      EmployeeConnector employeeConnector = getConnector("employee");
      employeeConnector.addOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Account account = getAccount();

    // Without an account the fragment only shows a toast and never starts setup.
    if (account == null) {
      toastLong(getString(com.calvotro.common.R.string.clover_account_not_found));
    } else if (!handleSetupComplete()) {
      getCommonActivity().addOnSetupCompleteListener(mOnSetupCompleteListener);
    }
  }

  /**
   * Returns true once the work is posted, not once it has run; the fields are copied on a later
   * handler turn.
   */
  private boolean handleSetupComplete() {
    final CommonActivity activity = (CommonActivity) getActivity();
    if (activity != null
        && !activity.isFinishing()
        && !isDetached()
        && isResumed()
        && activity.isSetupComplete()
        && !dismissed) {
      // The same conditions are checked again inside the Runnable, because the fragment may be
      // paused, detached or dismissed between posting and running.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              CommonActivity activity = (CommonActivity) getActivity();
              if (activity != null
                  && !activity.isFinishing()
                  && !isDetached()
                  && isResumed()
                  && activity.isSetupComplete()
                  && !dismissed) {
                CommonFragment.this.merchant = activity.merchant;
                CommonFragment.this.employee = activity.employee;
                CommonFragment.this.clover = activity.clover;
                CommonFragment.this.onSetupComplete();
                // Set only after onSetupComplete returns. During that hook isSetupComplete still
                // reports false, so the internal listeners drop changes until it finishes.
                setupComplete = true;
              }
            }
          });
      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // A setup completion that happens while paused is not delivered here; onResume checks the
    // activity's state again instead.
    getCommonActivity().removeOnSetupCompleteListener(mOnSetupCompleteListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cleared first so that later calls through the internal listeners are ignored.
    setupComplete = false;
    final CommonActivity activity = getCommonActivity();
    if (activity != null) {
      CloverConnector cloverConnector = activity.getConnector("clover");
      if (cloverConnector != null) {
        cloverConnector.removeOnCloverChangedListener(mInternalCloverChangedListener);
      }
      EmployeeConnector employeeConnector =
          activity.getConnector("employee");
      if (employeeConnector != null) {
        employeeConnector.removeOnActiveEmployeeChangedListener(mInternalEmployeeChangeListener);
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected CommonActivity getCommonActivity() {
    return (CommonActivity) getActivity();
  }

  /**
   * Unchecked cast: the type the caller expects must match the connector registered under that
   * name, or the mismatch fails at the caller's assignment. With no activity the result is null.
   */
  protected <S extends ServiceConnector> S getConnector(String type) {
    final CommonActivity activity = getCommonActivity();
    return (activity != null) ? ((S) activity.getConnector(type)) : null;
  }

  protected Account getAccount() {
    final CommonActivity activity = getCommonActivity();
    return (activity != null) ? activity.getAccount() : null;
  }

  protected void toastLong(String text) {
    final Activity activity = CommonFragment.this.getActivity();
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

  protected void onSetupComplete() {}

  public boolean isSetupComplete() {
    return setupComplete;
  }

  @Override
  public void onCloverChanged(Clover clover) {
    // Reads the merchant from the argument, so this method needs a non-null clover.
    this.clover = clover;
    this.merchant = clover.getMerchant();
  }

  @Override
  public void onActiveEmployeeChanged(Employee employee) {
    // A null employee keeps the previous one.
    if (employee != null) {
      this.employee = employee;
    }
  }

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    if (onCreateAnimatorCallback != null) {
      return onCreateAnimatorCallback.onCreateAnimator(transit, enter, nextAnim);
    }
    return super.onCreateAnimator(transit, enter, nextAnim);
  }

  public boolean isDismissed() {
    return dismissed;
  }

  /**
   * Nothing resets this flag, so each guarded path above stays closed for the rest of this
   * instance's life.
   */
  void setDismissed() {
    dismissed = true;
  }

  protected boolean isShowSetupProgressAsSpinner() {
    return false;
  }

  protected View getSetupProgressView() {
    // Needs the fragment's view to exist; getView is null before the view is created and after it
    // is destroyed.
    return getView().findViewById(com.calvotro.common.R.id.setup_progress_view);
  }

  protected View getSetupContentView() {
    return getView().findViewById(com.calvotro.common.R.id.setup_content_view);
  }

  protected void showSetupProgress(boolean show) {
    final View setupProgressView = getSetupProgressView();
    final View contentView = getSetupContentView();

    // Nothing changes unless both views exist. The progress view appears only in spinner mode and
    // is hidden otherwise. For example, show=true with spinner mode off hides both the progress
    // view and the content.
    if (setupProgressView != null && contentView != null) {
      if (isShowSetupProgressAsSpinner()) {
        setupProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
      } else {
        setupProgressView.setVisibility(View.GONE);
      }
      if (contentView != null) {
        contentView.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    }
  }
}
