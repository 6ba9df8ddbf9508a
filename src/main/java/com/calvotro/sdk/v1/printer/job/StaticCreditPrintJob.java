/*
 * Adds a credit, its id and a reason line to the order ticket job. The builder's credit() also
 * fills creditId, and build() copies the builder's fields. writeToParcel appends credit, creditId
 * and reason after the parent's fields, in the same order the Parcel constructor reads them back.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Credit;

/**
 * A credit (manual refund) receipt on the receipt printer: the credit given whole, or by creditId
 * within order; reason is an optional line printed with it.
 */
public class StaticCreditPrintJob extends StaticOrderPrintJob {
  public final Credit credit;
  public final String creditId;
  public final String reason;

  public static class Builder extends StaticOrderPrintJob.Builder {
    protected Credit credit;
    protected String creditId;
    protected String reason;

    /** Also sets creditId to the credit's id. */
    public Builder credit(Credit credit) {
      // Setting the credit replaces creditId: credit(c) leaves creditId equal to c.getId(), and
      // credit(null) clears it. A later creditId("x") overrides the id while keeping c, so the
      // last call wins.
      this.credit = credit;
      this.creditId = credit != null ? credit.getId() : null;
      return this;
    }

    public Builder creditId(String creditId) {
      this.creditId = creditId;
      return this;
    }

    public Builder reason(String reason) {
      this.reason = reason;
      return this;
    }

    /**
     * Only order and flag are narrowed to this Builder. itemIds and markPrinted return the parent
     * builder, so call them after credit, creditId and reason in a chain.
     */
    @Override
    public Builder order(Order order) {
      super.order(order);
      return this;
    }

    @Override
    public Builder flag(int flag) {
      super.flag(flag);
      return this;
    }

    @Override
    public StaticCreditPrintJob build() {
      return new StaticCreditPrintJob(this);
    }
  }

  protected StaticCreditPrintJob(Builder builder) {
    super(builder);
    credit = builder.credit;
    creditId = builder.creditId;
    reason = builder.reason;
  }

  @SuppressWarnings("deprecation")
  protected StaticCreditPrintJob(Parcel in) {
    super(in);
    credit = in.readParcelable(Credit.class.getClassLoader());
    creditId = in.readString();
    reason = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Written after the parent's fields as credit, creditId, reason; the Parcel constructor must
    // read them in this order.
    dest.writeParcelable(credit, flags);
    dest.writeString(creditId);
    dest.writeString(reason);
  }

  public static final Creator<StaticCreditPrintJob> CREATOR = new Creator<StaticCreditPrintJob>() {
    @Override
    public StaticCreditPrintJob createFromParcel(Parcel in) {
      return new StaticCreditPrintJob(in);
    }

    @Override
    public StaticCreditPrintJob[] newArray(int size) {
      return new StaticCreditPrintJob[size];
    }
  };
}
