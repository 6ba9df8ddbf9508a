/*
 * Hosts the create-authorization flow as the view of a presenter. On a fresh start it reads the
 * launching intent into a request, then shows the payment screen, the name dialog or the error
 * dialog as the presenter asks. Payment results come back through onActivityResult, and dialog
 * button clicks are passed on to the presenter. The activity itself ends through the base class,
 * returning either the order or a cancel. The presenter listens for events only between
 * onResumeFragments and onPause.
 */
package com.calvotro.common.authorizations.create;

import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.authorizations.R;
import com.calvotro.common.authorizations.internal.BaseAuthActivity;
import com.calvotro.common.authorizations.internal.ui.EditTextDialogFragment;
import com.calvotro.common.authorizations.internal.ui.ErrorDialogFragment;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

public class CreateAuthActivity extends BaseAuthActivity
    implements CreateAuthContract.View,
    EditTextDialogFragment.OnClickListener,
    ErrorDialogFragment.OnClickListener {

  /**
   * Set by the presenter's constructor through setPresenter, not by anything createPresenter
   * returns.
   */
  CreateAuthContract.Presenter presenter;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createPresenter();
    // Only a fresh start begins the flow; after recreation the kept controller still holds the
    // progress, and starting again would show the payment screen a second time.
    if (savedInstanceState == null) {
      if (getIntent() != null) {
        CreateAuthRequest request = new CreateAuthRequest(getIntent());
        presenter.createNewAuth(request);
      } else {
        cancelRequest();
      }
    }
  }

  protected void createPresenter() {
    new CreateAuthPresenter(getController(), this);
  }

  @Override protected void onResumeFragments() {
    super.onResumeFragments();
    // Registering here delivers any sticky events that were posted while the payment screen or a
    // dialog covered the activity.
    presenter.start();
  }

  @Override protected void onPause() {
    super.onPause();
    presenter.stop();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Payment payment = null;
    if (data != null) {
      payment = data.getParcelableExtra("clover.intent.extra.PAYMENT");
    }
    presenter.result(requestCode, resultCode, payment);
  }

  @Override public void setPresenter(CreateAuthContract.Presenter presenter) {
    this.presenter = presenter;
  }

  @Override public void showPaymentUi(CreateAuthRequest request) {
    Intent intent = new Intent("clover.intent.action.START_SECURE_PAYMENT");
    intent.putExtra("clover.intent.extra.TRANSACTION_TYPE", "auth");
    intent.putExtra("clover.intent.extra.CARD_ENTRY_METHODS", 11);
    intent.putExtra("clover.intent.extra.ORDER_ID", request.orderId);
    intent.putExtra("clover.intent.extra.AMOUNT", request.authAmount);
    intent.putExtra("clover.intent.extra.EMPLOYEE_ID", request.employeeId);
    intent.putExtra("readCardResult", request.readCardResult);
    // Restarting a failed transaction is turned off exactly when a card read result was handed in.
    intent.putExtra("disableRestartTransactionWhenFailed", request.readCardResult != null);
    intent.putExtra("clover.intent.extra.ALLOW_OFFLINE_ACCEPTANCE", false);
    // Request code 1 must match the case handled in the presenter's result method, which ignores
    // any other code.
    this.startActivityForResult(intent, 1);
  }

  @Override public void showEnterNameDialog() {
    EditTextDialogFragment fragment =
        EditTextDialogFragment.newInstance(R.string.enter_tab_name, R.string.save,
            R.string.skip_name_entry, false);
    fragment.show(getSupportFragmentManager(), "enter_tab_name");
  }

  @Override public void showErrorForAuthCreation() {
    ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(R.string.error_title,
        R.string.error_message);
    fragment.show(getSupportFragmentManager(), "error_dialog");
  }

  @Override public void silentErrorForAuthCreation() {
    cancelRequest();
  }

  @Override public void showSuccessForAuthCreation(Order result) {
    completeRequest(result);
  }

  @Override public void showErrorForSkipNameEntryFailed() {
    ALog.w(this, "Couldn't set name on order after skipping customer name entry");
  }

  /**
   * Dismissing the error dialog ends the activity as canceled.
   */
  @Override public void onErrorDismissed() {
    cancelRequest();
  }

  @Override public boolean onPositiveButtonClicked(String text) {
    presenter.setCustomerName(text);
    return true;
  }

  @Override public boolean onNegativeButtonClicked() {
    ALog.i(this, "skipping customer name entry");
    presenter.skipCustomerNameEntry();
    return true;
  }
}
