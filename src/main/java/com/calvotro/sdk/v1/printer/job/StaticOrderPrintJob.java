package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * An order ticket for the order (kitchen) printers: the order as given, limited to itemIds when
 * set (else all its line items); with markPrinted the service marks the printed items printed.
 * The base of the other static jobs, which print from the same order snapshot.
 */
public class StaticOrderPrintJob extends PrintJob {
  public final Order order;
  /** Null for all line items. */
  public final ArrayList<String> itemIds;
  public final boolean markPrinted;

  public static class Builder extends PrintJob.Builder {
    protected Order order;
    protected ArrayList<String> itemIds;
    protected boolean markPrinted;

    public Builder order(Order order) {
      this.order = order;
      return this;
    }

    public Builder itemIds(List<String> itemIds) {
      this.itemIds = itemIds != null ? new ArrayList<>(itemIds) : null;
      return this;
    }

    public Builder markPrinted(boolean markPrinted) {
      this.markPrinted = markPrinted;
      return this;
    }

    @Override
    public Builder flag(int flag) {
      super.flag(flag);
      return this;
    }

    @Override
    public StaticOrderPrintJob build() {
      return new StaticOrderPrintJob(this);
    }
  }

  protected StaticOrderPrintJob(Builder builder) {
    super(builder);
    order = builder.order;
    itemIds = builder.itemIds;
    markPrinted = builder.markPrinted;
  }

  @SuppressWarnings("deprecation")
  protected StaticOrderPrintJob(Parcel in) {
    super(in);
    order = in.readParcelable(Order.class.getClassLoader());
    itemIds = in.createStringArrayList();
    markPrinted = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeParcelable(order, flags);
    dest.writeStringList(itemIds);
    dest.writeInt(markPrinted ? 1 : 0);
  }

  public static final Creator<StaticOrderPrintJob> CREATOR = new Creator<StaticOrderPrintJob>() {
    @Override
    public StaticOrderPrintJob createFromParcel(Parcel in) {
      return new StaticOrderPrintJob(in);
    }

    @Override
    public StaticOrderPrintJob[] newArray(int size) {
      return new StaticOrderPrintJob[size];
    }
  };
}
