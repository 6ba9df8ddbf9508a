/*
 * Extends the server order with a grouped view of its line items and a TIP adjustment built from
 * the tips on its payments. Both the ServerOrder constructor and copy add up the tips of PAID or
 * REFUNDED payments and append one TIP adjustment holding that total. tipAdjustment remembers the
 * appended instance, so copy can replace it instead of stacking a second one. getGroupedLineItems
 * builds the grouped list from the flat line items.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientOrder extends ServerOrder {
  public List<LineItemGroup> groupedLineItems;
  /**
   * Holds the TIP adjustment this object appended to adjustments, so copy can find and remove it
   * by reference.
   */
  private transient Adjustment tipAdjustment;

  private ClientOrder() {
    this((String)null, null);
  }

  public ClientOrder(Currency currency) {
    this((String)null, currency);
  }

  /**
   * When orderId is null, a new id is generated, and every list starts empty, so later code can
   * add to them without null checks.
   */
  public ClientOrder(String orderId, Currency currency) {
    this.id = orderId;

    this.lineItems = new ArrayList<LineItem>();
    this.adjustments = new ArrayList<Adjustment>();
    this.payments = new ArrayList<PaymentRecord>();
    this.refunds = new ArrayList<>();
    this.credits = new ArrayList<>();
    this.currency = currency;
    this.timestamp = null;
    this.note = null;
    this.employeeName = null;
    this.title = "";
    this.taxRemoved = false;
    this.manualTransaction = false;
    this.customer = null;
    this.state = null;
    this.testMode = false;
    this.orderType = null;
    this.payType = null;
    this.groupLineItems = true;
    this.groupedLineItems = new CopyOnWriteArrayList<LineItemGroup>();

    if (this.id == null) {
      this.id = Ids.encodeBase32(Ids.uuid64());
    }
  }


  public ClientOrder(ServerOrder serverOrder) {
    this.id = serverOrder.id;
    // The lists are the server order's own list objects, not copies, so the tip adjustment added
    // below also appears in serverOrder.adjustments.
    this.lineItems = serverOrder.lineItems;
    this.adjustments = serverOrder.adjustments;
    this.payments = serverOrder.payments;
    this.refunds = serverOrder.refunds;
    this.credits = serverOrder.credits;
    this.currency = serverOrder.currency;
    this.timestamp = serverOrder.timestamp;
    this.note = serverOrder.note;
    this.employeeName = serverOrder.employeeName;
    this.title = serverOrder.title;
    this.taxRemoved = serverOrder.taxRemoved;
    this.manualTransaction = serverOrder.manualTransaction;
    this.customer = serverOrder.customer;
    this.state = serverOrder.state;
    this.orderType = serverOrder.orderType;
    this.payType = serverOrder.payType;
    this.groupLineItems = serverOrder.groupLineItems;
    this.groupedLineItems = getGroupedLineItems(serverOrder.lineItems);
    this.testMode = serverOrder.testMode;
    this.serviceCharge = serverOrder.serviceCharge;

    // add a tip Adjustment
    if (payments.size() > 0) {
      long totalTip = 0L;
      boolean hasTip = false;
      // add the sum of the payment tips
      for (PaymentRecord payment : payments) {
        // Payments with a negative or null tip are skipped. A tip of 0 on a counted payment still
        // sets hasTip and produces a zero-amount TIP adjustment.
        if (payment.tipAmount != null && payment.tipAmount >= 0) {
          // count only paid and refunded states for tip adjustment
          if (payment.state == Payment.State.PAID || payment.state == Payment.State.REFUNDED) {
            totalTip += payment.tipAmount;
            hasTip = true;
          }
        }
      }

      // For example, tips of 200 (PAID), 150 (REFUNDED) and 300 in any other state give one TIP
      // adjustment of 350.
      if (hasTip) {
        tipAdjustment = new Adjustment(Adjustment.AdjustmentType.TIP, totalTip);
        adjustments.add(tipAdjustment);
      }
    }
  }

  public ClientOrder copy() {
    ClientOrder clientOrder = new ClientOrder();
    clientOrder.id = this.id;
    // Each list is copied, so adding or removing entries on the copy leaves this order's lists
    // unchanged, although the elements themselves are shared.
    clientOrder.lineItems = new ArrayList<LineItem>(this.lineItems);
    clientOrder.adjustments = new ArrayList<Adjustment>(this.adjustments);
    clientOrder.payments = new ArrayList<PaymentRecord>(this.payments);
    clientOrder.refunds = new ArrayList<>(this.refunds);
    clientOrder.credits = new ArrayList<>(this.credits);
    clientOrder.currency = this.currency;
    clientOrder.timestamp = this.timestamp;
    clientOrder.note = this.note;
    clientOrder.employeeName = this.employeeName;
    clientOrder.title = this.title;
    clientOrder.taxRemoved = this.taxRemoved;
    clientOrder.manualTransaction = this.manualTransaction;
    clientOrder.customer = this.customer;
    clientOrder.state = this.state;
    clientOrder.orderType = this.orderType;
    clientOrder.payType = this.payType;
    clientOrder.groupLineItems = this.groupLineItems;
    clientOrder.groupedLineItems = getGroupedLineItems(this.lineItems);
    clientOrder.testMode = this.testMode;
    clientOrder.serviceCharge = this.serviceCharge;
    clientOrder.tipAdjustment = this.tipAdjustment;

    // add a tip Adjustment
    if (payments.size() > 0) {
      long totalTip = 0L;
      boolean hasTip = false;
      // add the sum of the payment tips
      for (PaymentRecord payment : payments) {
        if (payment.tipAmount != null && payment.tipAmount >= 0) {
          // count only paid and refunded states for tip adjustment
          if (payment.state == Payment.State.PAID || payment.state == Payment.State.REFUNDED) {
            totalTip += payment.tipAmount;
            hasTip = true;
          }
        }
      }

      if (hasTip) {
        // The carried tip adjustment is in the copied adjustments list, so it is removed before
        // the recomputed one is added. If no payment qualifies, the copied one is kept.
        if (clientOrder.tipAdjustment != null) {
          clientOrder.adjustments.remove(clientOrder.tipAdjustment);
        }
        clientOrder.tipAdjustment = new Adjustment(Adjustment.AdjustmentType.TIP, totalTip);
        clientOrder.adjustments.add(clientOrder.tipAdjustment);
      }
    }

    return clientOrder;
  }

  /**
   * Each line item joins the first group whose first member passes inSameGroup, or it starts a new
   * group. Groups keep the order of first appearance: A, B, A2 where A2 matches A gives [[A, A2],
   * [B]], and an empty list gives no groups.
   */
  public static List<LineItemGroup> getGroupedLineItems(List<LineItem> lineItems) {
    List<LineItemGroup> groupedLineItems = new CopyOnWriteArrayList<LineItemGroup>();

    for (LineItem lineItem : lineItems) {
      boolean addedToGroup = false;

      for (LineItemGroup lineItemGroup : groupedLineItems) {
        if (lineItem.inSameGroup(lineItemGroup.get(0))) {
          lineItemGroup.add(lineItem);
          addedToGroup = true;
          break;
        }
      }

      if (!addedToGroup) {
        LineItemGroup lineItemGroup = new LineItemGroup();
        lineItemGroup.add(lineItem);
        groupedLineItems.add(lineItemGroup);
      }
    }

    return groupedLineItems;
  }
}
