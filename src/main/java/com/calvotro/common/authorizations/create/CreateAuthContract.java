/*
 * Pairs the create-authorization presenter and view: the view passes start, payment results and
 * name choices to the presenter, which answers by asking the view to show payment, a name dialog,
 * an error or success.
 */
package com.calvotro.common.authorizations.create;

import com.calvotro.common.authorizations.internal.BasePresenter;
import com.calvotro.common.authorizations.internal.BaseView;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

interface CreateAuthContract {

  interface Presenter extends BasePresenter {

    void createNewAuth(CreateAuthRequest request);

    void result(int requestCode, int resultCode, Payment data);

    void setCustomerName(String customerName);

    void skipCustomerNameEntry();
  }

  interface View extends BaseView<Presenter> {

    void showPaymentUi(CreateAuthRequest request);

    void showEnterNameDialog();

    void showErrorForAuthCreation();

    void silentErrorForAuthCreation();

    void showSuccessForAuthCreation(Order result);

    void showErrorForSkipNameEntryFailed();
  }
}
