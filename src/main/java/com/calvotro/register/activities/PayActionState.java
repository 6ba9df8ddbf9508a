/*
 * Decides which payment actions the current order allows and tells registered observers when the
 * pre-authorization switch changes. Each query reads the order afresh from the order source, so
 * the answers follow the order without any observer call. Observers are notified only from
 * setPreAuthEnabled, and only when its value actually changes.
 */
package com.calvotro.register.activities;

import android.database.Observable;

import com.calvotro.common2.orders.v3.OrderSource2;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.v3.order.Order;

public class PayActionState extends Observable<PayActionState.StateObserver> {

  public void addObserver(StateObserver observer) {
    registerObserver(observer);
  }

  /**
   * The Observable base class throws when asked to unregister an observer it does not hold, so the
   * membership check turns a repeated removal into a no-op.
   */
  public void removeObserver(StateObserver observer) {
    if (mObservers.contains(observer)) {
      unregisterObserver(observer);
    }
  }

  private void notifyObservers() {
    for (StateObserver observer : mObservers) {
      observer.onPayActionStateChanged(this);
    }
  }

  public interface StateObserver {
    void onPayActionStateChanged(PayActionState state);
  }

  public PayActionState(OrderSource2 orderSource) {
    this.orderSource = orderSource;
  }

  public void setPreAuthEnabled(boolean isEnabled) {
    if (isEnabled != isPreAuthEnabled) {
      isPreAuthEnabled = isEnabled;
      notifyObservers();
    }
  }

  public enum Action {
    PAY_ONLY,
    PRE_AUTH_ONLY,
    PAY_OR_PRE_AUTH,
    NONE
  }

  private OrderSource2 orderSource;

  private boolean isPreAuthEnabled = false;
  private Action action = Action.PAY_ONLY;

  /**
   * Combines canPay and canPreAuth. For example, an open order with line items, no pre-auth yet
   * and pre-auth enabled yields PAY_OR_PRE_AUTH, while the same order with pre-auth disabled
   * yields PAY_ONLY.
   */
  private void updateState() {
    boolean canPay = canPay();
    boolean canPreAuth = canPreAuth();

    if (canPay && canPreAuth) {
      this.action = Action.PAY_OR_PRE_AUTH;
    } else if (canPreAuth) {
      this.action = Action.PRE_AUTH_ONLY;
    } else if (canPay) {
      this.action = Action.PAY_ONLY;
    } else {
      this.action = Action.NONE;
    }
  }

  public Action getAction() {
    updateState();
    return this.action;
  }

  public boolean canPreAuth() {
    boolean canPreAuth = false;

    Order order = orderSource.getOrder();
    if (order != null) {
      boolean hasPreAuth = order.isNotEmptyPreAuths();
      if (isPreAuthEnabled && !hasPreAuth && !OrderUtils.isComplete(order)) {
        canPreAuth = true;
      }
    }

    return canPreAuth;
  }

  public boolean canPay() {
    Order order = orderSource.getOrder();
    return (order != null)
        && order.isNotEmptyLineItems()
        && !OrderUtils.isComplete(order);
  }

  /**
   * Unlike canPay, an order holding only a pre-auth and no line items still counts here, so it can
   * be saved even though it cannot be paid.
   */
  public boolean canSave() {
    boolean canSave = false;
    Order order = orderSource.getOrder();
    if (order != null) {
      boolean hasLineItems = order.isNotEmptyLineItems();
      boolean hasPreAuth = order.isNotEmptyPreAuths();
      boolean isComplete = OrderUtils.isComplete(order);
      canSave = (hasLineItems || hasPreAuth) && !isComplete;
    }
    return canSave;
  }


}
