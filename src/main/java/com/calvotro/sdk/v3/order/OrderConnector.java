/*
 * Each public method wraps one IOrderService call in a lambda that takes the service and a
 * ResultStatus, hands that lambda to the inherited execute, and returns what execute gives back.
 * Arguments go to the service in the order they are given, with the ResultStatus last. Binding and
 * listener delivery come from OrderV31Connector, so a listener added on this same connector hears
 * about changes these calls cause.
 */
package com.calvotro.sdk.v3.order;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.List;
import java.util.Map;

/**
 * The order calls of the engine's order service, one synchronous method each (run them off the
 * main thread). Each waits for the binding and throws when the call fails.
 */
public class OrderConnector extends OrderV31Connector {

  /**
   * The service is found through the ORDER_SERVICE intent action and
   * IOrderService.Stub.asInterface that OrderV31Connector supplies. All three arguments are passed
   * up unchanged.
   */
  public OrderConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  public Order getOrder(String orderId) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.getOrder(orderId, st));
  }

  public Order createOrder(Order order) throws RemoteException, ClientException, ServiceException, BindingException {
    // The whole Order is sent, and its change log goes with it in the Parcel. Order.CREATOR reads
    // that log back on the other side, so keys set locally stay marked.
    return execute((IOrderService s, ResultStatus st) -> s.createOrder(order, st));
  }

  public Order updateOrder(Order order) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.updateOrder(order, st));
  }

  public boolean deleteOrderOnline(String orderId) throws RemoteException, ClientException, ServiceException, BindingException {
    // Returns only a boolean from the service, unlike the other order calls, which return an
    // Order.
    return execute((IOrderService s, ResultStatus st) -> s.deleteOrderOnline(orderId, st));
  }

  public LineItem addFixedPriceLineItem(String orderId, String itemId, String binName, String userData) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.addFixedPriceLineItem(orderId, itemId, binName, userData, st));
  }

  public LineItem addPerUnitLineItem(String orderId, String itemId, int unitQuantity, String binName, String userData) throws RemoteException, ClientException, ServiceException, BindingException {
    // unitQuantity is an int. OrderCalc reads a line's unitQty in thousandths, so a line with
    // unitQty 1500 and price 200 counts as 200 × 1500 / 1000 = 300.
    return execute((IOrderService s, ResultStatus st) -> s.addPerUnitLineItem(orderId, itemId, unitQuantity, binName, userData, st));
  }

  public LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String binName, String userData) throws RemoteException, ClientException, ServiceException, BindingException {
    // price is a long, like the Long cent amounts OrderCalc reads from each line's price.
    return execute((IOrderService s, ResultStatus st) -> s.addVariablePriceLineItem(orderId, itemId, price, binName, userData, st));
  }

  public LineItem addCustomLineItem(String orderId, LineItem lineItem, boolean isTaxable) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.addCustomLineItem(orderId, lineItem, isTaxable, st));
  }

  public Map<String, List<LineItem>> createLineItemsFrom(String sourceOrderId, String destinationOrderId, List<String> lineItemIds) throws RemoteException, ClientException, ServiceException, BindingException {
    // Takes separate source and destination order ids plus the chosen line ids, and returns the
    // service's map of lists as it is.
    return execute((IOrderService s, ResultStatus st) -> s.createLineItemsFrom(sourceOrderId, destinationOrderId, lineItemIds, st));
  }

  public List<LineItem> updateLineItems(String orderId, List<LineItem> lineItems) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.updateLineItems(orderId, lineItems, st));
  }

  public Order deleteLineItems(String orderId, List<String> lineItemIds) throws RemoteException, ClientException, ServiceException, BindingException {
    // Removing lines returns the whole Order, whereas updateLineItems returns only the updated
    // lines.
    return execute((IOrderService s, ResultStatus st) -> s.deleteLineItems(orderId, lineItemIds, st));
  }

  public Order addDiscount(String orderId, Discount discount) throws RemoteException, ClientException, ServiceException, BindingException {
    // OrderCalc adds a discount's amount as it is stored, so an amount meant to reduce the total
    // is negative. Without an amount, the percentage is taken of the base instead: 10 on a
    // subtotal of 2500 gives -250, and the result never drops below 0.
    return execute((IOrderService s, ResultStatus st) -> s.addDiscount(orderId, discount, st));
  }

  public Order deleteDiscounts(String orderId, List<String> discountIds) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.deleteDiscounts(orderId, discountIds, st));
  }

  public Order addLineItemDiscount(String orderId, String lineItemId, Discount discount) throws RemoteException, ClientException, ServiceException, BindingException {
    // For a line discount, OrderCalc takes the percentage of the line after its modifications,
    // then keeps the line at 0 or more.
    return execute((IOrderService s, ResultStatus st) -> s.addLineItemDiscount(orderId, lineItemId, discount, st));
  }

  public Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.addBatchLineItemDiscounts(orderId, lineItemIds, discounts, st));
  }

  public Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.deleteLineItemDiscounts(orderId, lineItemId, discountIds, st));
  }

  public Order addLineItemModification(String orderId, String lineItemId, Modifier modifier) throws RemoteException, ClientException, ServiceException, BindingException {
    // OrderCalc adds each Modification amount to the line price. For example, a price of 1000 with
    // a 150 modification gives 1150 before line discounts.
    return execute((IOrderService s, ResultStatus st) -> s.addLineItemModification(orderId, lineItemId, modifier, st));
  }

  public Order addBatchLineItemModification(String orderId, List<String> lineItemIds, Modifier modifier, int quantity) throws RemoteException, ClientException, ServiceException, BindingException {
    // Takes one modifier for a list of lines plus an int quantity, whereas addLineItemModification
    // takes a single line.
    return execute((IOrderService s, ResultStatus st) -> s.addBatchLineItemModification(orderId, lineItemIds, modifier, quantity, st));
  }

  public Order deleteLineItemModifications(String orderId, String lineItemId, List<String> modificationIds) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.deleteLineItemModifications(orderId, lineItemId, modificationIds, st));
  }

  public Order addServiceCharge(String orderId, String serviceChargeId) throws RemoteException, ClientException, ServiceException, BindingException {
    // OrderCalc takes the service charge from percentageDecimal / 10000, or else from percentage,
    // applied to the discounted subtotal: 150000 gives 15%, which on 2000 is 300.
    return execute((IOrderService s, ResultStatus st) -> s.addServiceCharge(orderId, serviceChargeId, st));
  }

  public Order deleteServiceCharge(String orderId, String serviceChargeId) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.deleteServiceCharge(orderId, serviceChargeId, st));
  }

  public Order addPayment2(String orderId, Payment payment, List<LineItem> lineItems) throws RemoteException, ClientException, ServiceException, BindingException {
    // The lineItems go along with the payment. OrderCalc.getPaymentDetails also takes a payment
    // amount plus a line list, scales the service charge and each rate's tax by amount / total,
    // and leaves the tip out of the total.
    return execute((IOrderService s, ResultStatus st) -> s.addPayment2(orderId, payment, lineItems, st));
  }

  public Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason, String source) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.voidPayment2(orderId, paymentId, employeeId, reason, source, st));
  }

  public Order voidPreAuth(String orderId, String preAuthId, String employeeId, VoidReason reason, String source) throws RemoteException, ClientException, ServiceException, BindingException {
    // Pre-auths are Payments held in the order's preAuths list. The same arguments are also used
    // by voidPreAuthOnline, which calls a separate service method.
    return execute((IOrderService s, ResultStatus st) -> s.voidPreAuth(orderId, preAuthId, employeeId, reason, source, st));
  }

  public Order voidPreAuthOnline(String orderId, String preAuthId, String employeeId, VoidReason reason, String source) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.voidPreAuthOnline(orderId, preAuthId, employeeId, reason, source, st));
  }

  public Refund addRefundOffline(String orderId, Refund refund) throws RemoteException, ClientException, ServiceException, BindingException {
    // Returns the Refund the service gives back, not the order.
    return execute((IOrderService s, ResultStatus st) -> s.addRefundOffline(orderId, refund, st));
  }

  public boolean fire2(String orderId, boolean requireAllItemsToPrint) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IOrderService s, ResultStatus st) -> s.fire2(orderId, requireAllItemsToPrint, st));
  }
}
