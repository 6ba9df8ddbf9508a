/*
 * Adds a payment, its id and a reason line to the order ticket job. The builder's payment() also
 * fills paymentId, and build() copies the builder's fields. writeToParcel appends payment,
 * paymentId and reason after the parent's flags, printToAny, order, itemIds and markPrinted, and
 * the Parcel constructor reads them back in that same order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

/**
 * A payment receipt (a refund receipt with FLAG_REFUND) on the receipt printer: the payment given
 * whole, or by paymentId within order; reason is an optional line printed with it.
 */
public class StaticPaymentPrintJob extends StaticOrderPrintJob {
  public final Payment payment;
  public final String paymentId;
  public final String reason;

  public static class Builder extends StaticOrderPrintJob.Builder {
    protected Payment payment;
    protected String paymentId;
    protected String reason;

    /** Also sets paymentId to the payment's id. */
    public Builder payment(Payment payment) {
      // Setting the payment replaces paymentId: payment(p) sets it to p.getId(), and payment(null)
      // clears both. paymentId("x") after payment(p) keeps p but sends "x", so the last call wins.
      this.payment = payment;
      this.paymentId = payment != null ? payment.getId() : null;
      return this;
    }

    public Builder paymentId(String paymentId) {
      this.paymentId = paymentId;
      return this;
    }

    public Builder reason(String reason) {
      this.reason = reason;
      return this;
    }

    @Override
    public Builder order(Order order) {
      super.order(order);
      return this;
    }

    /**
     * Overriding flag keeps the chain typed: new Builder().flag(FLAG_REFUND).payment(p) compiles
     * only because flag returns this Builder. itemIds and markPrinted are not overridden and
     * return the parent builder, so call them last.
     */
    @Override
    public Builder flag(int flag) {
      super.flag(flag);
      return this;
    }

    @Override
    public StaticPaymentPrintJob build() {
      return new StaticPaymentPrintJob(this);
    }
  }

  protected StaticPaymentPrintJob(Builder builder) {
    super(builder);
    payment = builder.payment;
    paymentId = builder.paymentId;
    reason = builder.reason;
  }

  @SuppressWarnings("deprecation")
  protected StaticPaymentPrintJob(Parcel in) {
    super(in);
    payment = in.readParcelable(Payment.class.getClassLoader());
    paymentId = in.readString();
    reason = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(payment, flags);
    dest.writeString(paymentId);
    dest.writeString(reason);
  }

  public static final Creator<StaticPaymentPrintJob> CREATOR = new Creator<StaticPaymentPrintJob>() {
    @Override
    public StaticPaymentPrintJob createFromParcel(Parcel in) {
      return new StaticPaymentPrintJob(in);
    }

    @Override
    public StaticPaymentPrintJob[] newArray(int size) {
      return new StaticPaymentPrintJob[size];
    }
  };
}
