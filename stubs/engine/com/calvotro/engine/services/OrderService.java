// Stand-in for the engine app's order service: orders kept and changed, totals recomputed, listeners told.
package com.calvotro.engine.services;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.common2.orders.v3.ServiceChargeUtils;
import com.calvotro.engine.Engine;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.IOrderUpdateListener;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine app's order service (IOrderService, bound by OrderConnector): orders
 * kept by id as JSON records (callers get copies, what they pass in is copied), line items made
 * from the inventory items (InventoryService), discounts, modifications, the merchants
 * provider's service charges, payments (pre-auths apart), refunds, voids and fire. After each
 * change the total is recomputed with OrderCalc and every update listener is told, on the thread
 * of the changing call, before it returns. Unknown order, line item, discount, payment ... ids
 * answer 404 and change nothing.
 */
public class OrderService extends IOrderService.Stub {
  private static final String TAG = "OrderService";
  /** A LineItemPayment percentage for the whole line (LineItemPercent's 100%). */
  private static final long WHOLE_LINE = 10000L * 1000;

  private final InventoryService inventory;
  private final MerchantService merchants;
  private final PrinterService printers;
  private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
  private final List<IOrderUpdateListener> listeners = new CopyOnWriteArrayList<IOrderUpdateListener>();

  OrderService(InventoryService inventory, MerchantService merchants, PrinterService printers) {
    this.inventory = inventory;
    this.merchants = merchants;
    this.printers = printers;
  }

  /** One change of an order's working copy; it may fail by setting status. */
  private interface Change {
    void apply(Order order, ResultStatus status);
  }

  /**
   * Runs the change on a copy of the stored order; on success stores it with its recomputed total,
   * tells the listeners and returns a copy. Null (and nothing stored) when it failed.
   */
  private Order change(String orderId, ResultStatus status, Change change) {
    Order result;
    synchronized (this) {
      Order stored = orderId != null ? orders.get(orderId) : null;
      if (stored == null) {
        fail(status, ResultStatus.NOT_FOUND, "no order " + orderId);
        return null;
      }
      Order work = new Order(stored);
      change.apply(work, status);
      if (!status.isSuccess()) {
        return null;
      }
      work.setTotal(new OrderCalc(work).getTotal(work.getLineItems()));
      orders.put(orderId, new Order(work));
      result = new Order(work);
    }
    notifyUpdated(orderId);
    return result;
  }

  private void notifyUpdated(String orderId) {
    for (IOrderUpdateListener l : listeners) {
      try {
        l.onOrderUpdated(orderId);
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "listener", e);
      }
    }
  }

  // ---- orders

  /** Print jobs handed over before are run first (an order ticket may mark items printed). */
  @Override
  public Order getOrder(String orderId, ResultStatus status) {
    EngineServices.drainStartedServices();
    synchronized (this) {
      Order stored = orderId != null ? orders.get(orderId) : null;
      if (stored == null) {
        fail(status, ResultStatus.NOT_FOUND, "no order " + orderId);
        return null;
      }
      return new Order(stored);
    }
  }

  /** A new order with a new id, the merchant's currency and VAT setting, the active employee. */
  @Override
  public Order createOrder(Order order, ResultStatus status) {
    Order o = order != null ? new Order(order) : new Order();
    Bundle merchant = merchants.getProperties(merchants.getActiveMerchantId());
    if (o.getCurrency() == null) {
      o.setCurrency(merchant != null ? merchant.getString("defaultCurrency", "USD") : "USD");
    }
    if (o.getIsVat() == null) {
      o.setIsVat(merchant != null && merchant.getBoolean("isVat", false));
    }
    if (o.getTaxRemoved() == null) {
      o.setTaxRemoved(false);
    }
    if (o.getManualTransaction() == null) {
      o.setManualTransaction(false);
    }
    String employeeId = merchants.activeEmployeeId();
    if (o.getEmployee() == null && employeeId != null) {
      o.setEmployee(new Reference().setId(employeeId));
    }
    if (o.getLineItems() == null) {
      o.setLineItems(new ArrayList<LineItem>());
    }
    o.setTotal(new OrderCalc(o).getTotal(o.getLineItems()));
    String id;
    synchronized (this) {
      id = o.getId();
      if (id == null || orders.containsKey(id)) {
        id = Ids.nextBase32Id();
        o.setId(id);
      }
      orders.put(id, new Order(o));
    }
    notifyUpdated(id);
    return new Order(o);
  }

  /** Takes the keys the caller set on its copy (the order's change log); the rest stays. */
  @Override
  public Order updateOrder(Order order, ResultStatus status) {
    if (order == null) {
      fail(status, 400, "no order");
      return null;
    }
    final JSONObject given = json(order);
    final Set<String> keys = changedKeys(order);
    return change(order.getId(), status, (work, st) -> {
      JSONObject stored = work.getJSONObject();
      for (String key : keys) {
        if ("id".equals(key) || "total".equals(key)) {
          continue;
        }
        try {
          if (given.has(key)) {
            stored.put(key, given.get(key));
          } else {
            stored.remove(key);
          }
        } catch (JSONException e) {
          fail(st, 400, "bad " + key);
        }
      }
    });
  }

  /** The keys of the order's change log, read back from its parcel form. */
  private static Set<String> changedKeys(Order order) {
    Parcel p = Parcel.obtain();
    try {
      order.writeToParcel(p, 0);
      p.setDataPosition(0);
      JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(p);
      p.readBundle(OrderService.class.getClassLoader());
      Bundle log = p.readBundle(OrderService.class.getClassLoader());
      return log != null ? new HashSet<String>(log.keySet()) : Collections.<String>emptySet();
    } finally {
      p.recycle();
    }
  }

  @Override
  public boolean deleteOrderOnline(String orderId, ResultStatus status) {
    synchronized (this) {
      if (orderId == null || orders.remove(orderId) == null) {
        fail(status, ResultStatus.NOT_FOUND, "no order " + orderId);
        return false;
      }
    }
    notifyUpdated(orderId);
    return true;
  }

  // ---- line items

  @Override
  public LineItem addFixedPriceLineItem(String orderId, String itemId, String binName, String userData, ResultStatus status) {
    Item item = item(itemId, status);
    return item == null ? null : addLine(orderId, fromItem(item, binName, userData), status);
  }

  @Override
  public LineItem addPerUnitLineItem(String orderId, String itemId, int unitQuantity, String binName, String userData, ResultStatus status) {
    Item item = item(itemId, status);
    if (item == null) {
      return null;
    }
    LineItem li = fromItem(item, binName, userData).setUnitQty(unitQuantity);
    if (item.getUnitName() != null) {
      li.setUnitName(item.getUnitName());
    }
    return addLine(orderId, li, status);
  }

  @Override
  public LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String binName, String userData, ResultStatus status) {
    Item item = item(itemId, status);
    return item == null ? null : addLine(orderId, fromItem(item, binName, userData).setPrice(price), status);
  }

  /** The caller's line with a new id; taxable lines get the default tax rates. */
  @Override
  public LineItem addCustomLineItem(String orderId, LineItem lineItem, boolean isTaxable, ResultStatus status) {
    LineItem li = fresh(new LineItem(lineItem));
    if (li.getPrice() == null) {
      li.setPrice(0L);
    }
    li.setTaxRates(isTaxable ? inventory.defaultTaxRates() : new ArrayList<TaxRate>());
    return addLine(orderId, li, status);
  }

  private Item item(String itemId, ResultStatus status) {
    Item item = inventory.item(itemId);
    if (item == null) {
      fail(status, ResultStatus.NOT_FOUND, "no item " + itemId);
    }
    return item;
  }

  /** A line of the item: its name, price, tax rates and a reference to it. */
  private LineItem fromItem(Item item, String binName, String userData) {
    LineItem li = fresh(new LineItem()).setName(item.getName())
        .setPrice(item.getPrice() != null ? item.getPrice() : 0L)
        .setItem(new Reference().setId(item.getId()))
        .setTaxRates(inventory.taxRatesOf(item));
    if (item.getAlternateName() != null) {
      li.setAlternateName(item.getAlternateName());
    }
    if (binName != null) {
      li.setBinName(binName);
    }
    if (userData != null) {
      li.setUserData(userData);
    }
    return li;
  }

  /** A new id, not printed, refunded nor exchanged. */
  private static LineItem fresh(LineItem li) {
    return li.setId(Ids.nextBase32Id()).setPrinted(false).setRefunded(false).setExchanged(false);
  }

  private LineItem addLine(String orderId, LineItem li, ResultStatus status) {
    Order o = change(orderId, status, (work, st) -> {
      List<LineItem> lines = lines(work);
      lines.add(li);
      work.setLineItems(lines);
    });
    return o != null ? new LineItem(find(o.getLineItems(), li.getId())) : null;
  }

  /** Copies of the listed lines (new ids, unprinted, unpaid), keyed by the source line's id. */
  @Override
  public Map<String, List<LineItem>> createLineItemsFrom(String sourceOrderId, String destinationOrderId, List<String> lineItemIds, ResultStatus status) {
    final Map<String, List<LineItem>> created = new LinkedHashMap<String, List<LineItem>>();
    Order o = change(destinationOrderId, status, (work, st) -> {
      Order source = destinationOrderId.equals(sourceOrderId) ? work : orders.get(sourceOrderId);
      if (source == null) {
        fail(st, ResultStatus.NOT_FOUND, "no order " + sourceOrderId);
        return;
      }
      List<LineItem> sourceLines = lines(source);
      List<LineItem> lines = lines(work);
      for (String id : lineItemIds) {
        LineItem from = find(sourceLines, id);
        if (from == null) {
          fail(st, ResultStatus.NOT_FOUND, "no line item " + id);
          return;
        }
        LineItem copy = fresh(new LineItem(from));
        copy.setPayments(null);
        if (copy.isNotNullModifications()) {
          for (Modification m : copy.getModifications()) {
            m.setId(Ids.nextBase32Id());
          }
        }
        if (copy.isNotNullDiscounts()) {
          for (Discount d : copy.getDiscounts()) {
            d.setId(Ids.nextBase32Id());
          }
        }
        lines.add(copy);
        List<LineItem> list = created.get(id);
        if (list == null) {
          list = new ArrayList<LineItem>();
          created.put(id, list);
        }
        list.add(copy);
      }
      work.setLineItems(lines);
    });
    return o != null ? created : null;
  }

  /** Each given line replaces the stored line of its id. */
  @Override
  public List<LineItem> updateLineItems(String orderId, List<LineItem> lineItems, ResultStatus status) {
    final List<LineItem> updated = new ArrayList<LineItem>();
    Order o = change(orderId, status, (work, st) -> {
      List<LineItem> lines = lines(work);
      for (LineItem given : lineItems) {
        int i = indexOf(lines, given.getId());
        if (i < 0) {
          fail(st, ResultStatus.NOT_FOUND, "no line item " + given.getId());
          return;
        }
        LineItem copy = new LineItem(given);
        lines.set(i, copy);
        updated.add(copy);
      }
      work.setLineItems(lines);
    });
    return o != null ? updated : null;
  }

  @Override
  public Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      List<LineItem> lines = lines(work);
      for (String id : lineItemIds) {
        int i = indexOf(lines, id);
        if (i < 0) {
          fail(st, ResultStatus.NOT_FOUND, "no line item " + id);
          return;
        }
        lines.remove(i);
      }
      work.setLineItems(lines);
    });
  }

  // ---- discounts

  @Override
  public Order addDiscount(String orderId, Discount discount, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      List<Discount> discounts = list(work.getDiscounts());
      discounts.add(newDiscount(discount));
      work.setDiscounts(discounts);
    });
  }

  @Override
  public Order deleteDiscounts(String orderId, List<String> discountIds, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      List<Discount> discounts = list(work.getDiscounts());
      if (removeDiscounts(discounts, discountIds, st)) {
        work.setDiscounts(discounts);
      }
    });
  }

  @Override
  public Order addLineItemDiscount(String orderId, String lineItemId, Discount discount, ResultStatus status) {
    return addBatchLineItemDiscounts(orderId, Collections.singletonList(lineItemId), Collections.singletonList(discount), status);
  }

  @Override
  public Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts, ResultStatus status) {
    if (lineItemIds == null || discounts == null || lineItemIds.size() != discounts.size()) {
      fail(status, 400, "one discount for each line item");
      return null;
    }
    return onLines(orderId, lineItemIds, status, (li, i, st) -> {
      List<Discount> list = list(li.getDiscounts());
      list.add(newDiscount(discounts.get(i)));
      li.setDiscounts(list);
    });
  }

  @Override
  public Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus status) {
    return onLines(orderId, Collections.singletonList(lineItemId), status, (li, i, st) -> {
      List<Discount> list = list(li.getDiscounts());
      if (removeDiscounts(list, discountIds, st)) {
        li.setDiscounts(list);
      }
    });
  }

  /** A copy with a new id of its own (the same discount may go to several lines). */
  private static Discount newDiscount(Discount d) {
    return copy(d, Discount.JSON_CREATOR).setId(Ids.nextBase32Id());
  }

  private static boolean removeDiscounts(List<Discount> discounts, List<String> ids, ResultStatus status) {
    for (String id : ids) {
      boolean found = false;
      for (int i = 0; i < discounts.size() && !found; i++) {
        if (id != null && id.equals(discounts.get(i).getId())) {
          discounts.remove(i);
          found = true;
        }
      }
      if (!found) {
        fail(status, ResultStatus.NOT_FOUND, "no discount " + id);
        return false;
      }
    }
    return true;
  }

  // ---- modifications

  @Override
  public Order addLineItemModification(String orderId, String lineItemId, Modifier modifier, ResultStatus status) {
    return addBatchLineItemModification(orderId, Collections.singletonList(lineItemId), modifier, 1, status);
  }

  @Override
  public Order addBatchLineItemModification(String orderId, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus status) {
    if (modifier == null) {
      fail(status, 400, "no modifier");
      return null;
    }
    return onLines(orderId, lineItemIds, status, (li, i, st) -> {
      List<Modification> mods = list(li.getModifications());
      for (int n = 0; n < quantity; n++) {
        Modification m = new Modification().setId(Ids.nextBase32Id()).setName(modifier.getName())
            .setAmount(modifier.getPrice() != null ? modifier.getPrice() : 0L)
            .setModifier(copy(modifier, Modifier.JSON_CREATOR));
        if (modifier.getAlternateName() != null) {
          m.setAlternateName(modifier.getAlternateName());
        }
        mods.add(m);
      }
      li.setModifications(mods);
    });
  }

  @Override
  public Order deleteLineItemModifications(String orderId, String lineItemId, List<String> modificationIds, ResultStatus status) {
    return onLines(orderId, Collections.singletonList(lineItemId), status, (li, i, st) -> {
      List<Modification> mods = list(li.getModifications());
      for (String id : modificationIds) {
        boolean found = false;
        for (int k = 0; k < mods.size() && !found; k++) {
          if (id != null && id.equals(mods.get(k).getId())) {
            mods.remove(k);
            found = true;
          }
        }
        if (!found) {
          fail(st, ResultStatus.NOT_FOUND, "no modification " + id);
          return;
        }
      }
      li.setModifications(mods);
    });
  }

  /** A change of each listed line (i: its index in the list). */
  private interface LineChange {
    void apply(LineItem lineItem, int i, ResultStatus status);
  }

  private Order onLines(String orderId, List<String> lineItemIds, ResultStatus status, LineChange change) {
    return change(orderId, status, (work, st) -> {
      List<LineItem> lines = lines(work);
      for (int i = 0; i < lineItemIds.size(); i++) {
        LineItem li = find(lines, lineItemIds.get(i));
        if (li == null) {
          fail(st, ResultStatus.NOT_FOUND, "no line item " + lineItemIds.get(i));
          return;
        }
        change.apply(li, i, st);
        if (!st.isSuccess()) {
          return;
        }
      }
      work.setLineItems(lines);
    });
  }

  // ---- service charge

  /** The merchants provider's service charge of that id. */
  @Override
  public Order addServiceCharge(String orderId, String serviceChargeId, ResultStatus status) {
    ServiceCharge sc = null;
    try {
      Cursor c = EngineServices.resolver().query(EngineServices.withAccount(MerchantsContract.ServiceCharge.CONTENT_URI),
          null, "id=?", new String[] {serviceChargeId}, null);
      if (c != null) {
        try {
          sc = c.moveToFirst() ? ServiceChargeUtils.fromCursor(c) : null;
        } finally {
          c.close();
        }
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "service charge " + serviceChargeId + ": " + e);
    }
    if (sc == null) {
      fail(status, ResultStatus.NOT_FOUND, "no service charge " + serviceChargeId);
      return null;
    }
    final ServiceCharge charge = sc;
    return change(orderId, status, (work, st) -> work.setServiceCharge(charge));
  }

  @Override
  public Order deleteServiceCharge(String orderId, String serviceChargeId, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      ServiceCharge sc = work.getServiceCharge();
      if (sc == null || (serviceChargeId != null && !serviceChargeId.equals(sc.getId()))) {
        fail(st, ResultStatus.NOT_FOUND, "no service charge " + serviceChargeId + " on the order");
        return;
      }
      work.setServiceCharge(null);
    });
  }

  // ---- payments

  /**
   * Records the payment (an AUTH result as a pre-auth). A successful one gives each line it
   * covers (all counted lines when lineItems is null) its share: amount / total of those lines.
   */
  @Override
  public Order addPayment2(String orderId, Payment payment, List<LineItem> lineItems, ResultStatus status) {
    if (payment == null) {
      fail(status, 400, "no payment");
      return null;
    }
    final Payment p = copy(payment, Payment.JSON_CREATOR);
    if (p.getId() == null) {
      p.setId(Ids.nextBase32Id());
    }
    p.setOrder(new Reference().setId(orderId));
    if (p.getCreatedTime() == null) {
      p.setCreatedTime(System.currentTimeMillis());
    }
    if (p.getResult() == null) {
      p.setResult(Result.SUCCESS);
    }
    String employeeId = merchants.activeEmployeeId();
    if (p.getEmployee() == null && employeeId != null) {
      p.setEmployee(new Reference().setId(employeeId));
    }
    return change(orderId, status, (work, st) -> {
      if (p.getResult() == Result.AUTH) {
        List<Payment> preAuths = list(work.getPreAuths());
        preAuths.add(p);
        work.setPreAuths(preAuths);
        return;
      }
      List<Payment> payments = list(work.getPayments());
      payments.add(p);
      work.setPayments(payments);
      if (p.getResult() != Result.SUCCESS) {
        return;
      }
      List<LineItem> lines = lines(work);
      List<LineItem> covered = new ArrayList<LineItem>();
      if (lineItems == null) {
        for (LineItem li : lines) {
          if (!Boolean.TRUE.equals(li.getRefunded()) && !Boolean.TRUE.equals(li.getExchanged())) {
            covered.add(li);
          }
        }
      } else {
        for (LineItem given : lineItems) {
          LineItem li = find(lines, given.getId());
          if (li == null) {
            fail(st, ResultStatus.NOT_FOUND, "no line item " + given.getId());
            return;
          }
          covered.add(li);
        }
      }
      long coveredTotal = new OrderCalc(work).getTotal(covered);
      long amount = p.getAmount() != null ? p.getAmount() : 0;
      long share = coveredTotal <= 0 ? WHOLE_LINE : Math.min(WHOLE_LINE, amount * WHOLE_LINE / coveredTotal);
      for (LineItem li : covered) {
        List<LineItemPayment> lp = list(li.getPayments());
        LineItemPayment each = new LineItemPayment().setId(p.getId()).setPercentage(share).setRefunded(false);
        if (li.getBinName() != null) {
          each.setBinName(li.getBinName());
        }
        lp.add(each);
        li.setPayments(lp);
      }
      work.setLineItems(lines);
    });
  }

  /** Takes the payment off the order and its shares off the lines. */
  @Override
  public Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason, String source, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      List<Payment> payments = list(work.getPayments());
      if (!removeById(payments, paymentId)) {
        fail(st, ResultStatus.NOT_FOUND, "no payment " + paymentId);
        return;
      }
      work.setPayments(payments);
      List<LineItem> lines = lines(work);
      for (LineItem li : lines) {
        if (li.getPayments() != null) {
          List<LineItemPayment> lp = list(li.getPayments());
          if (removeById(lp, paymentId)) {
            li.setPayments(lp);
          }
        }
      }
      work.setLineItems(lines);
    });
  }

  @Override
  public Order voidPreAuth(String orderId, String preAuthId, String employeeId, VoidReason reason, String source, ResultStatus status) {
    return change(orderId, status, (work, st) -> {
      List<Payment> preAuths = list(work.getPreAuths());
      if (!removeById(preAuths, preAuthId)) {
        fail(st, ResultStatus.NOT_FOUND, "no pre-auth " + preAuthId);
        return;
      }
      work.setPreAuths(preAuths);
    });
  }

  @Override
  public Order voidPreAuthOnline(String orderId, String preAuthId, String employeeId, VoidReason reason, String source, ResultStatus status) {
    return voidPreAuth(orderId, preAuthId, employeeId, reason, source, status);
  }

  /**
   * Records the refund on the order and on its payment; the lines it names become refunded (and
   * their share of that payment too).
   */
  @Override
  public Refund addRefundOffline(String orderId, Refund refund, ResultStatus status) {
    if (refund == null || refund.getPayment() == null) {
      fail(status, 400, "a refund names its payment");
      return null;
    }
    final Refund r = copy(refund, Refund.JSON_CREATOR);
    if (r.getId() == null) {
      r.setId(Ids.nextBase32Id());
    }
    if (r.getCreatedTime() == null) {
      r.setCreatedTime(System.currentTimeMillis());
    }
    final String paymentId = r.getPayment().getId();
    Order o = change(orderId, status, (work, st) -> {
      List<Payment> payments = list(work.getPayments());
      Payment payment = null;
      for (Payment each : payments) {
        if (paymentId != null && paymentId.equals(each.getId())) {
          payment = each;
        }
      }
      if (payment == null) {
        fail(st, ResultStatus.NOT_FOUND, "no payment " + paymentId);
        return;
      }
      List<Refund> paymentRefunds = list(payment.getRefunds());
      paymentRefunds.add(copy(r, Refund.JSON_CREATOR));
      payment.setRefunds(paymentRefunds);
      work.setPayments(payments);
      List<Refund> refunds = list(work.getRefunds());
      refunds.add(copy(r, Refund.JSON_CREATOR));
      work.setRefunds(refunds);
      if (r.getLineItems() != null) {
        List<LineItem> lines = lines(work);
        for (Reference ref : r.getLineItems()) {
          LineItem li = find(lines, ref.getId());
          if (li == null) {
            continue;
          }
          li.setRefunded(true);
          if (li.getPayments() != null) {
            List<LineItemPayment> lp = list(li.getPayments());
            for (LineItemPayment each : lp) {
              if (paymentId.equals(each.getId())) {
                each.setRefunded(true);
              }
            }
            li.setPayments(lp);
          }
        }
        work.setLineItems(lines);
      }
    });
    return o != null ? copy(r, Refund.JSON_CREATOR) : null;
  }

  // ---- printing

  /**
   * Sends each unprinted line to the order printers that share a tag with its item (item_tag x
   * printer_tag; one ticket per printer, recorded in EngineServices.printedJobs()) and marks those
   * lines printed; false when no line was printed, or some was not and requireAllItemsToPrint.
   */
  @Override
  public boolean fire2(String orderId, boolean requireAllItemsToPrint, ResultStatus status) {
    Order order = getOrder(orderId, status);
    if (order == null) {
      return false;
    }
    Map<String, List<String>> tickets = new LinkedHashMap<String, List<String>>();
    Map<String, Printer> printerOf = new LinkedHashMap<String, Printer>();
    for (Printer printer : printers.getPrinters(Category.ORDER, status)) {
      tickets.put(printer.getUniqueId(), new ArrayList<String>());
      printerOf.put(printer.getUniqueId(), printer);
    }
    int unprinted = 0;
    List<String> fired = new ArrayList<String>();
    for (LineItem li : lines(order)) {
      if (Boolean.TRUE.equals(li.getPrinted())) {
        continue;
      }
      unprinted++;
      if (!li.isNotNullItem()) {
        continue;
      }
      Cursor c = Engine.db().rawQuery("SELECT DISTINCT printer_tag.printer_uid FROM item_tag JOIN printer_tag"
          + " ON printer_tag.tag_uuid=item_tag.tag_uuid WHERE item_tag.item_uuid=?", new String[] {li.getItem().getId()});
      try {
        while (c.moveToNext()) {
          List<String> ticket = tickets.get(c.getString(0));
          if (ticket != null) {
            ticket.add(li.getId());
            if (!fired.contains(li.getId())) {
              fired.add(li.getId());
            }
          }
        }
      } finally {
        c.close();
      }
    }
    if (unprinted == 0) {
      return true;
    }
    for (Map.Entry<String, List<String>> ticket : tickets.entrySet()) {
      if (!ticket.getValue().isEmpty()) {
        EngineServices.recordPrinted(new StaticOrderPrintJob.Builder().order(new Order(order)).itemIds(ticket.getValue())
            .markPrinted(true).build(), printerOf.get(ticket.getKey()));
      }
    }
    if (!fired.isEmpty()) {
      markPrinted(orderId, fired);
    }
    return !fired.isEmpty() && (fired.size() == unprinted || !requireAllItemsToPrint);
  }

  /** Marks the lines (all when itemIds is null) printed, as a printed order ticket does. */
  void markPrinted(String orderId, Collection<String> itemIds) {
    change(orderId, new ResultStatus(), (work, st) -> {
      List<LineItem> lines = lines(work);
      for (LineItem li : lines) {
        if (itemIds == null || itemIds.contains(li.getId())) {
          li.setPrinted(true);
        }
      }
      work.setLineItems(lines);
    });
  }

  // ---- listeners

  @Override
  public void addOrderUpdateListener(IOrderUpdateListener listener, ResultStatus status) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeOrderUpdateListener(IOrderUpdateListener listener, ResultStatus status) {
    listeners.remove(listener);
  }

  // ---- for tests

  /** A copy of the stored order, null when there is none. */
  public synchronized Order order(String orderId) {
    Order o = orders.get(orderId);
    return o != null ? new Order(o) : null;
  }

  /** Copies of every stored order, oldest first. */
  public synchronized List<Order> allOrders() {
    List<Order> all = new ArrayList<Order>();
    for (Order o : orders.values()) {
      all.add(new Order(o));
    }
    return all;
  }

  public int listenerCount() {
    return listeners.size();
  }

  // ---- helpers

  private static List<LineItem> lines(Order order) {
    return list(order.getLineItems());
  }

  private static <T> List<T> list(List<T> list) {
    return list != null ? new ArrayList<T>(list) : new ArrayList<T>();
  }

  private static LineItem find(List<LineItem> lines, String id) {
    int i = indexOf(lines, id);
    return i >= 0 ? lines.get(i) : null;
  }

  private static int indexOf(List<LineItem> lines, String id) {
    for (int i = 0; lines != null && i < lines.size(); i++) {
      if (id != null && id.equals(lines.get(i).getId())) {
        return i;
      }
    }
    return -1;
  }

  /** Removes the record of that id (a Payment or LineItemPayment); false when there is none. */
  private static boolean removeById(List<? extends JSONifiable> records, String id) {
    for (int i = 0; i < records.size(); i++) {
      if (id != null && id.equals(records.get(i).getJSONObject().optString("id", null))) {
        records.remove(i);
        return true;
      }
    }
    return false;
  }

  private static JSONObject json(JSONifiable record) {
    try {
      return new JSONObject(record.getJSONObject().toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** A deep copy: nothing the caller holds is kept or handed out. */
  private static <T> T copy(JSONifiable record, JSONifiable.Creator<T> creator) {
    return creator.create(json(record));
  }

  private static void fail(ResultStatus status, int code, String message) {
    InventoryService.fail(status, code, message);
  }
}
