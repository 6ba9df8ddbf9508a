/*
 * Holds one authorization run's state (the active order and its ID, the employee ID and the
 * payment) together with a private event bus, while subclasses carry out adding the pre-auth and
 * updating the order.
 */
package com.calvotro.common.authorizations.internal;

import com.calvotro.common.authorizations.internal.retain.Retainable;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import org.greenrobot.eventbus.EventBus;

/**
 * A controller for auth activities. This controller retains state across activity recreates that we don't want discarded.
 */
public abstract class AuthController implements Retainable {

  private String activeOrderId;
  private String activeEmployeeId;
  private Order activeOrder;
  private Payment authPayment;

  private final EventBus eventBus;

  public AuthController() {
    // A separate bus rather than the default one keeps these events limited to listeners
    // registered on this controller.
    eventBus = new EventBus();
  }

  public void setActiveOrderId(String orderId) {
    activeOrderId = orderId;
  }

  public String getActiveOrderId() {
    return activeOrderId;
  }

  public void setActiveEmployeeId(String employeeId) {
    activeEmployeeId = employeeId;
  }

  public void setActiveOrder(Order order) {
    activeOrder = order;
    // The order must be non-null, and its ID replaces any ID set earlier.
    setActiveOrderId(order.getId());
  }

  public Order getActiveOrder() {
    return activeOrder;
  }

  public void setAuthPayment(Payment createdPayment) {
    authPayment = createdPayment;
  }

  public Payment getAuthPayment() {
    return authPayment;
  }

  public EventBus getEventBus() {
    return eventBus;
  }

  public abstract void addPreAuth(Payment payment);

  public abstract void updateOrder(Order order);
}
