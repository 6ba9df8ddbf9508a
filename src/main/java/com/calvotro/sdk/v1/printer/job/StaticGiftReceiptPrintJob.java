/*
 * Reuses the order ticket job's fields unchanged. It adds no fields and keeps the parent's
 * writeToParcel, so both constructors just delegate. Its own CREATOR lets an unparcelled job come
 * back as this class rather than as its parent.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;

/**
 * A gift receipt for the order (its items without prices), printed on the receipt printer.
 */
public class StaticGiftReceiptPrintJob extends StaticOrderPrintJob {

  /**
   * Narrows order and flag to this Builder. itemIds and markPrinted still return the parent
   * builder, so call them last in a chain.
   */
  public static class Builder extends StaticOrderPrintJob.Builder {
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
    public StaticGiftReceiptPrintJob build() {
      return new StaticGiftReceiptPrintJob(this);
    }
  }

  protected StaticGiftReceiptPrintJob(Builder builder) {
    super(builder);
  }

  protected StaticGiftReceiptPrintJob(Parcel in) {
    super(in);
  }

  public static final Creator<StaticGiftReceiptPrintJob> CREATOR = new Creator<StaticGiftReceiptPrintJob>() {
    @Override
    public StaticGiftReceiptPrintJob createFromParcel(Parcel in) {
      return new StaticGiftReceiptPrintJob(in);
    }

    @Override
    public StaticGiftReceiptPrintJob[] newArray(int size) {
      return new StaticGiftReceiptPrintJob[size];
    }
  };
}
