package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The merchant account the engine keeps in the AccountManager.
 */
public final class CloverAccount {
  public static final String ACCOUNT_TYPE = "com.calvotro.account";

  private CloverAccount() {
  }

  /** The first account of ACCOUNT_TYPE, or null when there is none or it may not be read. */
  public static Account getAccount(Context context) {
    try {
      Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
      return accounts.length > 0 ? accounts[0] : null;
    } catch (SecurityException e) {
      return null;
    }
  }
}
