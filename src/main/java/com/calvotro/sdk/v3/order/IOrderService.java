package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.List;
import java.util.Map;

/**
 * The engine's order service behind OrderConnector. Orders, line items, discounts, modifications,
 * service charges, payments and refunds by id; each call reports in status (404 for an unknown id).
 * After a change the service tells every registered IOrderUpdateListener, on the thread of the
 * changing call, before that call returns.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IOrderService extends IInterface {
  Order getOrder(String orderId, ResultStatus status) throws RemoteException;

  Order createOrder(Order order, ResultStatus status) throws RemoteException;

  Order updateOrder(Order order, ResultStatus status) throws RemoteException;

  boolean deleteOrderOnline(String orderId, ResultStatus status) throws RemoteException;

  LineItem addFixedPriceLineItem(String orderId, String itemId, String binName, String userData, ResultStatus status) throws RemoteException;

  /** unitQuantity in thousandths of the item's unit. */
  LineItem addPerUnitLineItem(String orderId, String itemId, int unitQuantity, String binName, String userData, ResultStatus status) throws RemoteException;

  LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String binName, String userData, ResultStatus status) throws RemoteException;

  LineItem addCustomLineItem(String orderId, LineItem lineItem, boolean isTaxable, ResultStatus status) throws RemoteException;

  /** Copies each listed line item (an id may repeat) into the destination order; keyed by source id. */
  Map<String, List<LineItem>> createLineItemsFrom(String sourceOrderId, String destinationOrderId, List<String> lineItemIds, ResultStatus status) throws RemoteException;

  List<LineItem> updateLineItems(String orderId, List<LineItem> lineItems, ResultStatus status) throws RemoteException;

  Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status) throws RemoteException;

  Order addDiscount(String orderId, Discount discount, ResultStatus status) throws RemoteException;

  Order deleteDiscounts(String orderId, List<String> discountIds, ResultStatus status) throws RemoteException;

  Order addLineItemDiscount(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException;

  /** discounts.get(i) goes to lineItemIds.get(i). */
  Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts, ResultStatus status) throws RemoteException;

  Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus status) throws RemoteException;

  Order addLineItemModification(String orderId, String lineItemId, Modifier modifier, ResultStatus status) throws RemoteException;

  /** Adds quantity modifications of the modifier to each listed line item. */
  Order addBatchLineItemModification(String orderId, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus status) throws RemoteException;

  Order deleteLineItemModifications(String orderId, String lineItemId, List<String> modificationIds, ResultStatus status) throws RemoteException;

  Order addServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException;

  Order deleteServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException;

  /** lineItems: the line items the payment covers, null for the whole order. */
  Order addPayment2(String orderId, Payment payment, List<LineItem> lineItems, ResultStatus status) throws RemoteException;

  /** employeeId null: the active employee; source: package name of the app asking. */
  Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason, String source, ResultStatus status) throws RemoteException;

  Order voidPreAuth(String orderId, String preAuthId, String employeeId, VoidReason reason, String source, ResultStatus status) throws RemoteException;

  Order voidPreAuthOnline(String orderId, String preAuthId, String employeeId, VoidReason reason, String source, ResultStatus status) throws RemoteException;

  Refund addRefundOffline(String orderId, Refund refund, ResultStatus status) throws RemoteException;

  /** Sends the order's unprinted line items to the order printers; false when not all could be. */
  boolean fire2(String orderId, boolean requireAllItemsToPrint, ResultStatus status) throws RemoteException;

  void addOrderUpdateListener(IOrderUpdateListener listener, ResultStatus status) throws RemoteException;

  void removeOrderUpdateListener(IOrderUpdateListener listener, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IOrderService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOrderService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IOrderService behind the binder, or null when it holds none. */
    public static IOrderService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IOrderService ? (IOrderService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
