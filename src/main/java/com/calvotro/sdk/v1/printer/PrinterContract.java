package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's printer provider: the device's printers, one row for each category a printer is
 * set up for.
 */
public final class PrinterContract {
  public static final String AUTHORITY = "com.calvotro.printers";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private PrinterContract() {
  }

  public interface PrinterColumns {
    /** The printer's unique id. */
    String UUID = "uuid";
    String NAME = "name";
    /** The printer type's name. */
    String TYPE = "type";
    /** 1 when the printer type drives a cash drawer, else 0. */
    String SUPPORTS_CASH_DRAWER = "supports_cash_drawer";
    String MAC = "mac";
    String IP = "ip";
  }

  /** Printer rows with the category name (Category.toString()) they print for. */
  public static final class DeviceCategories implements BaseColumns, PrinterColumns {
    public static final String CONTENT_DIRECTORY = "device_categories";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

    public static final String CATEGORY = "category";

    private DeviceCategories() {
    }

    /** CONTENT_URI for an account, given as the account_name and account_type parameters. */
    public static class UriBuilder {
      private Account mAccount;

      public UriBuilder account(Account account) {
        mAccount = account;
        return this;
      }

      public Uri build() {
        Uri.Builder builder = CONTENT_URI.buildUpon();
        if (mAccount != null) {
          builder.appendQueryParameter("account_name", mAccount.name);
          builder.appendQueryParameter("account_type", mAccount.type);
        }
        return builder.build();
      }
    }
  }
}
