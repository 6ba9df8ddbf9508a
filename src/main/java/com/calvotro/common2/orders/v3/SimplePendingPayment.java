/*
 * Models a pending payment that settles whatever is left on an order in one go. Amount and tax are
 * worked out again from the order on every call, and each getPayment variant puts the amount, tax,
 * taxable amounts, merchant tender and converted service charge into a PaymentWrapper. The class
 * has no fields, so parceling writes and reads nothing and any two instances behave the same.
 */
package com.calvotro.common2.orders.v3;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.base.PaymentCardWrapper;
import com.calvotro.common.base.PaymentWrapper;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.PayType;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

public class SimplePendingPayment implements PendingPayment {

  @Override
  public long getAmount(Order o) {
    return OrderUtils.getAmountLeftToPay(o);
  }

  @Override
  public long getTaxAmount(Order o) {
    // Tax comes from the same amount that getAmount returns, so the two stay in step for an
    // unchanged order.
    return OrderUtils.getPaymentOrRemainingTaxAmount(o, getAmount(o));
  }

  @Override
  public List<LineItem> update(Order o, Payment p) {
    // the payment is always treated as a full payment
    o.setPayType(PayType.FULL);
    // No line items are produced, so callers get null rather than an empty list.
    return null;
  }

  @Override
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper t) {
    // amt drives the taxable-amount and service-charge lookups; the wrapper's own amount comes
    // from a second getAmount call on the same order.
    long amt = getAmount(o);
    long taxAmt = getTaxAmount(o);
    return new PaymentWrapper(getAmount(o), taxAmt,
            OrderUtils.getPaymentTaxableAmounts(o, amt), t.getMerchantTender(),
            ObjectConverter.getV2ServiceChargeAmountFromV3(OrderUtils.getPaymentOrRemainingServiceChargeAmount(o, amt)));
  }

  @Override
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper t, PaymentCardWrapper c) {
    long amt = getAmount(o);
    long taxAmt = getTaxAmount(o);
    // Same as the tender-only variant, except that the card wrapper c is also passed to the
    // PaymentWrapper.
    return new PaymentWrapper(getAmount(o), taxAmt, OrderUtils.getPaymentTaxableAmounts(o, amt), c, t.getMerchantTender(),
            ObjectConverter.getV2ServiceChargeAmountFromV3(OrderUtils.getPaymentOrRemainingServiceChargeAmount(o, amt)));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Nothing is written because there is no state, and the Parcel constructor reads nothing back to
   * match.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
  }

  public SimplePendingPayment(Parcel p) {
  }
  
  public SimplePendingPayment() {
    
  }
  
  /**
   * Android's Parcelable contract needs this public static CREATOR to rebuild instances from a
   * parcel.
   */
  public static final Parcelable.Creator<SimplePendingPayment> CREATOR = new Parcelable.Creator<SimplePendingPayment>() {
    
    @Override
    public SimplePendingPayment[] newArray(int size) {
      return new SimplePendingPayment[size];
    }
    
    @Override
    public SimplePendingPayment createFromParcel(Parcel p) {
      return new SimplePendingPayment(p);
    }
    
  };

}
