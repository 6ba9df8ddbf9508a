/*
 * Deprecated PIN dialog that logs in an employee. It titles the dialog for login and looks up the
 * entered PIN in the activity's merchant. On a match it makes that employee active and tells the
 * activity; otherwise it shows an error.
 */
package com.calvotro.common.fragments;

import android.app.Activity;
import android.view.View;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantSource;

@Deprecated
public class EmployeeLoginDialogFragment extends PinDialogFragment {

  @Override
  public void onViewCreated(View view) {
    super.onViewCreated(view);
    String title = getResources().getString(R.string.pinTitle,
      getResources().getString(R.string.pinLogin));
    setTitle(title);
    showDialogTitle(title, view);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getActivity().getActionBar() != null) {
      // Removes every action bar tab of the host activity whenever the dialog pauses.
      getActivity().getActionBar().removeAllTabs();
    }
  }

  @Override
  protected void onPinEntered(String pin) {
    // The PIN is cleared before lookup, so a wrong entry starts fresh.
    clearPin();

    // The host activity must implement MerchantSource, or this cast throws ClassCastException.
    Merchant m = ((MerchantSource) getActivity()).getMerchant();
    ALog.d(this, "login m=%s", m);
    Employee e = m.findEmployee(pin);

    if (e != null) {
      m.setActiveEmployee(e);
      notifyOnLogin(e);
      dismiss();
    } else {
      showError(R.string.pinError);
    }
  }

  private void notifyOnLogin(Employee e) {
    Activity myActivity = getActivity();

    if (myActivity instanceof OnLoginListener) {
      OnLoginListener listener = (OnLoginListener) myActivity;
      listener.onLogin(e);
    }
  }

  public interface OnLoginListener {
    void onLogin(Employee employee);
  }

}
