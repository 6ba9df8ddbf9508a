/*
 * Adds the guest bill's bin name to the order ticket job. The builder collects it alongside the
 * inherited order, itemIds, markPrinted and flags, and build() copies all of them into the job.
 * writeToParcel appends binName after the parent's fields, so the Parcel constructor, which reads
 * the parent first, gets it back in step.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;

import java.util.List;

/**
 * A bill for the customer before payment, printed on the receipt printer: the whole order, or a
 * guest bill with one bin's items (itemIds) under binName.
 */
public class StaticBillPrintJob extends StaticOrderPrintJob {
  /** Null for the bill of the whole order. */
  public final String binName;

  /**
   * Each inherited setter is overridden only to return this Builder, so a chain such as
   * flag(...).binName(...) still compiles.
   */
  public static class Builder extends StaticOrderPrintJob.Builder {
    protected String binName;

    public Builder binName(String binName) {
      this.binName = binName;
      return this;
    }

    @Override
    public Builder order(Order order) {
      super.order(order);
      return this;
    }

    @Override
    public Builder itemIds(List<String> itemIds) {
      super.itemIds(itemIds);
      return this;
    }

    @Override
    public Builder markPrinted(boolean markPrinted) {
      super.markPrinted(markPrinted);
      return this;
    }

    @Override
    public Builder flag(int flag) {
      super.flag(flag);
      return this;
    }

    @Override
    public StaticBillPrintJob build() {
      return new StaticBillPrintJob(this);
    }
  }

  protected StaticBillPrintJob(Builder builder) {
    super(builder);
    binName = builder.binName;
  }

  protected StaticBillPrintJob(Parcel in) {
    super(in);
    binName = in.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // This write must stay last and must match the readString in the Parcel constructor. A null
    // binName is written and read back as null, keeping the whole-order case.
    dest.writeString(binName);
  }

  public static final Creator<StaticBillPrintJob> CREATOR = new Creator<StaticBillPrintJob>() {
    @Override
    public StaticBillPrintJob createFromParcel(Parcel in) {
      return new StaticBillPrintJob(in);
    }

    @Override
    public StaticBillPrintJob[] newArray(int size) {
      return new StaticBillPrintJob[size];
    }
  };
}
