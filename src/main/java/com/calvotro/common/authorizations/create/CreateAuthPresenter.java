/*
 * Drives one create-authorization run by holding the shared controller and view, and reacts both
 * to view calls and to sticky events on the controller's bus. Steps share state through the
 * controller: the active order and employee IDs, the payment returned by the payment screen, and
 * the active order stored when a name must be typed or skipped. Each event handler removes its
 * sticky event first, so a later register does not replay it.
 */
package com.calvotro.common.authorizations.create;

import android.app.Activity;
import android.text.TextUtils;

import com.calvotro.common.authorizations.internal.AuthController;
import com.calvotro.common.authorizations.internal.data.OperationFailedEvent;
import com.calvotro.common.authorizations.internal.data.OrderUpdatedEvent;
import com.calvotro.common.authorizations.internal.data.PreAuthAddedEvent;
import com.calvotro.common2.TenderInfoFactory;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.Payment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The flow is payment UI, then addPreAuth, then PreAuthAddedEvent. Next the name is written into
 * the order note, and OrderUpdatedEvent finishes with success. OperationFailedEvent ends with an
 * error dialog. Public so the event bus may call its subscribers by reflection on the JVM too.
 */
public class CreateAuthPresenter implements CreateAuthContract.Presenter {

  private AuthController controller;
  private CreateAuthContract.View view;

  public CreateAuthPresenter(AuthController controller, CreateAuthContract.View view) {
    this.controller = controller;
    this.view = view;
    // Binding here is the only way the view receives this presenter.
    this.view.setPresenter(this);
  }

  @Override public void start() {
    controller.getEventBus().register(this);
  }

  @Override public void stop() {
    controller.getEventBus().unregister(this);
  }

  @Override public void createNewAuth(CreateAuthRequest request) {
    controller.setActiveOrderId(request.orderId);
    controller.setActiveEmployeeId(request.employeeId);
    view.showPaymentUi(request);
  }

  @Override public void result(int requestCode, int resultCode, Payment data) {
    switch (requestCode) {
      case 1:
        // A canceled result or a missing payment ends the run quietly. A good payment is kept on
        // the controller because onPreAuthAdded and skipCustomerNameEntry read it back later.
        if (resultCode == Activity.RESULT_OK && data != null) {
          controller.setAuthPayment(data);
          controller.addPreAuth(data);
        } else {
          view.silentErrorForAuthCreation();
        }
        break;
    }
  }

  @Override public void setCustomerName(String customerName) {
    Order order = controller.getActiveOrder();
    // The active order is set only in onPreAuthAdded's empty-name branch, so this throws if called
    // before that event arrived.
    if (order == null) {
      throw new IllegalStateException("active order == null");
    }
    setCustomerName(order, customerName);
  }

  private void setCustomerName(Order order, String name) {
    String note = order.getNote();
    if (!TextUtils.isEmpty(note)) {
      // The name goes in front of any existing note: name GUEST with note bar gives GUEST: bar,
      // and with no note the note becomes just GUEST.
      name = name + ": " + note;
    }
    order.setNote(name);
    controller.updateOrder(order);
  }

  @Override public void skipCustomerNameEntry() {
    Order order = controller.getActiveOrder();
    if (order == null) {
      throw new IllegalStateException("active order == null");
    }
    Payment payment = controller.getAuthPayment();
    if (payment == null) {
      throw new IllegalStateException("auth payment == null");
    }

    String name = createName(payment);
    // The fallback name comes from the payment's tender details; an empty one leaves the order
    // unnamed.
    if (!TextUtils.isEmpty(name)) {
      setCustomerName(order, name);
    } else {
      // The pre-auth is already on the order, so the flow still ends with success, unnamed.
      view.showErrorForSkipNameEntryFailed();
      view.showSuccessForAuthCreation(order);
    }
  }

  private String createName(Payment authPayment) {
    TenderInfoFactory tenderInfoFactory = new TenderInfoFactory(authPayment);
    return tenderInfoFactory.createTenderExtraString();
  }

  String getCardholderName(CardTransaction cardTransaction) {
    String name = null;
    if (cardTransaction == null) {
      name = null;
    } else {
      name = cardTransaction.getCardholderName();
      // A literal null string counts as no name. Trimming turns a blank name such as two spaces
      // into an empty one, which then also prompts for a name.
      if (TextUtils.isEmpty(name) || "null".equals(name)) {
        name = "";
      } else {
        name = name.trim();
      }
    }
    return name;
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onPreAuthAdded(PreAuthAddedEvent event) {
    controller.getEventBus().removeStickyEvent(event);
    Payment authPayment = controller.getAuthPayment();
    if (authPayment == null) {
      view.showErrorForAuthCreation();
    } else {
      String cardholderName = getCardholderName(authPayment.getCardTransaction());
      // Null means the payment had no card transaction, which is an error. Empty means the user is
      // asked, so the order is stored for the dialog's later callbacks. Otherwise the card name is
      // written at once.
      if (cardholderName == null) {
        view.showErrorForAuthCreation();
      } else if (TextUtils.isEmpty(cardholderName)) {
        controller.setActiveOrder(event.order);
        view.showEnterNameDialog();
      } else {
        setCustomerName(event.order, cardholderName);
      }
    }
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onOrderUpdated(OrderUpdatedEvent event) {
    controller.getEventBus().removeStickyEvent(event);
    view.showSuccessForAuthCreation(event.order);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onOperationFailed(OperationFailedEvent event) {
    controller.getEventBus().removeStickyEvent(event);
    view.showErrorForAuthCreation();
  }
}
