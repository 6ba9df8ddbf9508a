// Stand-in for the engine app's offline payments provider: authority com.calvotro.payments.offline, its state call.
package com.calvotro.engine.providers;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Answers the "getOfflinePaymentsState" call from the merchant settings rows
 * offline_payments_available, offline_payments_allowed and offline_payments_all ("true" or
 * "false"; an absent row is false).
 */
public class OfflinePaymentsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.payments.offline";

  public OfflinePaymentsProvider() {
    super(AUTHORITY);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"getOfflinePaymentsState".equals(method)) {
      return super.call(method, arg, extras);
    }
    Bundle result = new Bundle();
    for (String key : new String[] {"available", "allowed", "all"}) {
      result.putBoolean(key, Boolean.parseBoolean(setting("offline_payments_" + key)));
    }
    return result;
  }

  private String setting(String name) {
    Cursor c = db().query("settings_merchant", new String[] {"value"}, "name=?", new String[] {name}, null, null, null);
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }
}
