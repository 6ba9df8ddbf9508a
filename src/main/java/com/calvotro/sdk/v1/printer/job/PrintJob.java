package com.calvotro.sdk.v1.printer.job;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.printer.Printer;

/**
 * A print job. print() hands it to the engine's printer service: the service is started with
 * ACTION_PRINT, the job (Parcelable) in EXTRA_PRINT_JOB, the account in
 * ServiceConnector.EXTRA_ACCOUNT and, when one is chosen, the printer in EXTRA_PRINTER; without a
 * printer the service picks the printers of the job's category.
 */
public abstract class PrintJob implements Parcelable {
  public static final String ACTION_PRINT = "com.calvotro.intent.action.PRINT_JOB";
  public static final String EXTRA_PRINT_JOB = "com.calvotro.intent.extra.PRINT_JOB";
  public static final String EXTRA_PRINTER = "com.calvotro.intent.extra.PRINTER";

  public static final int FLAG_NONE = 0;
  /** Printed again: the items or receipt were printed before. */
  public static final int FLAG_REISSUE = 1;
  public static final int FLAG_NO_SIGNATURE = 1 << 1;
  /** A refund receipt. */
  public static final int FLAG_REFUND = 1 << 3;
  public static final int FLAG_FORCE_SIGNATURE = 1 << 5;
  public static final int FLAG_CUSTOMER = 1 << 6;
  public static final int FLAG_MERCHANT = 1 << 7;

  /** Builders of jobs; each flag() call adds its flags to the ones set before. */
  public abstract static class Builder {
    protected int flags = FLAG_NONE;
    protected boolean printToAny;

    public Builder flag(int flag) {
      flags |= flag;
      return this;
    }

    public Builder printToAny(boolean printToAny) {
      this.printToAny = printToAny;
      return this;
    }

    public abstract PrintJob build();
  }

  /** The FLAG_* bits OR-ed together. */
  public final int flags;
  /** With no printer of the job's category set up, the job may go to any printer. */
  public final boolean printToAny;

  protected PrintJob(Builder builder) {
    flags = builder.flags;
    printToAny = builder.printToAny;
  }

  protected PrintJob(Parcel in) {
    flags = in.readInt();
    printToAny = in.readInt() != 0;
  }

  /** Prints on the printers the service picks for this kind of job. */
  public void print(Context context, Account account) {
    print(context, account, null);
  }

  /** Prints on printer (or, when null, on the printers the service picks). */
  public void print(Context context, Account account, Printer printer) {
    Intent intent = new Intent(ACTION_PRINT).setPackage(ServiceConnector.ENGINE_PACKAGE)
        .putExtra(ServiceConnector.EXTRA_ACCOUNT, account)
        .putExtra(EXTRA_PRINT_JOB, this);
    if (printer != null) {
      intent.putExtra(EXTRA_PRINTER, printer);
    }
    context.startService(intent);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.flags);
    dest.writeInt(printToAny ? 1 : 0);
  }
}
