package com.calvotro.common.analytics;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The analytics provider (authority com.calvotro.analytics): queued reports, one row each with a
 * uuid and the report's JSON, under the account named by the account_name/account_type parameters.
 */
public final class AnalyticsContract {
  public static final String AUTHORITY = "com.calvotro.analytics";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public static final class Analytics implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "analytics");

    public static final String UUID = "uuid";
    public static final String JSON = "json";

    public static Uri contentUriWithAccount(Account account) {
      Uri.Builder builder = CONTENT_URI.buildUpon();
      builder.appendQueryParameter("account_name", account.name);
      builder.appendQueryParameter("account_type", account.type);
      return builder.build();
    }
  }
}
