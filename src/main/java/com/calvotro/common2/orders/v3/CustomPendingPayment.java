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

/**
 * Pending payment of a fixed amount chosen by the user, which may pay only part of the order. Its
 * tax, taxable amounts and service charge are the order's share for that amount.
 */
public class CustomPendingPayment implements PendingPayment {

  private final long amount;

  public CustomPendingPayment(long amount) {
    this.amount = amount;
  }

  public CustomPendingPayment(Parcel p) {
    this.amount = p.readLong();
  }

  @Override
  public long getAmount(Order o) {
    return amount;
  }

  @Override
  public long getTaxAmount(Order o) {
    return OrderUtils.getPaymentOrRemainingTaxAmount(o, amount);
  }

  @Override
  public List<LineItem> update(Order o, Payment p) {
    // An amount that covers what is left pays the order in full; a smaller one leaves the pay type.
    if (amount >= OrderUtils.getAmountLeftToPay(o)) {
      o.setPayType(PayType.FULL);
    }
    return null;
  }

  @Override
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper t) {
    return new PaymentWrapper(amount, getTaxAmount(o), OrderUtils.getPaymentTaxableAmounts(o, amount),
        t.getMerchantTender(),
        ObjectConverter.getV2ServiceChargeAmountFromV3(OrderUtils.getPaymentOrRemainingServiceChargeAmount(o, amount)));
  }

  @Override
  public PaymentWrapper getPayment(Order o, MerchantTenderWrapper t, PaymentCardWrapper c) {
    return new PaymentWrapper(amount, getTaxAmount(o), OrderUtils.getPaymentTaxableAmounts(o, amount), c,
        t.getMerchantTender(),
        ObjectConverter.getV2ServiceChargeAmountFromV3(OrderUtils.getPaymentOrRemainingServiceChargeAmount(o, amount)));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(amount);
  }

  public static final Parcelable.Creator<CustomPendingPayment> CREATOR = new Parcelable.Creator<CustomPendingPayment>() {
    @Override
    public CustomPendingPayment createFromParcel(Parcel p) {
      return new CustomPendingPayment(p);
    }

    @Override
    public CustomPendingPayment[] newArray(int size) {
      return new CustomPendingPayment[size];
    }
  };
}
