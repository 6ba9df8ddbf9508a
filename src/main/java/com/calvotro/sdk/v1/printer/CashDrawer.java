package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Opens the cash drawer: asks the engine's printer service (started with ACTION_OPEN_CASH_DRAWER)
 * to kick the drawer of the account's receipt printer.
 */
public final class CashDrawer {
  public static final String ACTION_OPEN_CASH_DRAWER = "com.calvotro.intent.action.OPEN_CASH_DRAWER";

  private CashDrawer() {
  }

  /** Returns false when the service could not be started. */
  public static boolean open(Context context, Account account) {
    Intent intent = new Intent(ACTION_OPEN_CASH_DRAWER).setPackage(ServiceConnector.ENGINE_PACKAGE)
        .putExtra(ServiceConnector.EXTRA_ACCOUNT, account);
    try {
      return context.startService(intent) != null;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
