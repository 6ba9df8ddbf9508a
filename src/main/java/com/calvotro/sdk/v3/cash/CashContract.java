package com.calvotro.sdk.v3.cash;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The cash log provider: one row for each cash event (drawer opened, cash added or removed, cash
 * payment...), stored under the merchant's account.
 */
public final class CashContract {
  public static final String AUTHORITY = "com.calvotro.cash";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private CashContract() {
  }

  public static final class CashEvent implements BaseColumns {
    public static final String CONTENT_DIRECTORY = "cash_events";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

    /** The event type's name. */
    public static final String TYPE = "type";
    /** Milliseconds since the epoch. */
    public static final String TIMESTAMP = "timestamp";
    /** Cents added to (or, negative, taken from) the drawer. */
    public static final String AMOUNT_CHANGE = "amount_change";
    /** Cents in the drawer after the event. */
    public static final String TOTAL = "total";
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String NOTE = "note";

    private CashEvent() {
    }

    /** CONTENT_URI with the account_name and account_type parameters. */
    public static Uri contentUriWithAccount(Account account) {
      return CONTENT_URI.buildUpon()
          .appendQueryParameter("account_name", account.name)
          .appendQueryParameter("account_type", account.type)
          .build();
    }
  }
}
