package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Gets the app's auth token for the merchant account from the AccountManager (blocking; call it
 * off the main thread).
 */
public final class CloverAuth {
  public static final String AUTH_TOKEN_TYPE = "com.calvotro.token";
  public static final String KEY_FORCE_VALIDATE = "forceValidateToken";

  private CloverAuth() {
  }

  /** The token and ids of the account the token was issued for. */
  public static class AuthResult {
    public final String authToken;
    public final String merchantId;
    public final String employeeId;
    public final String appId;
    public final String baseUrl;

    AuthResult(String authToken, String merchantId, String employeeId, String appId, String baseUrl) {
      this.authToken = authToken;
      this.merchantId = merchantId;
      this.employeeId = employeeId;
      this.appId = appId;
      this.baseUrl = baseUrl;
    }

    @Override
    public String toString() {
      return "AuthResult{merchantId=" + merchantId + ", employeeId=" + employeeId + ", appId=" + appId
          + ", baseUrl=" + baseUrl + ", hasToken=" + (authToken != null) + "}";
    }
  }

  /**
   * Waits up to timeout for the token. The ids come from the authenticator's result, else from the
   * account's user data ("merchantId", "employeeId", "appId", "baseUrl").
   */
  public static AuthResult authenticate(Context context, Account account, boolean forceValidateToken,
      long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException, IOException {
    AccountManager am = AccountManager.get(context);
    Bundle options = new Bundle();
    options.putBoolean(KEY_FORCE_VALIDATE, forceValidateToken);
    Bundle result = am.getAuthToken(account, AUTH_TOKEN_TYPE, options, false, null, null)
        .getResult(timeout, unit);
    return new AuthResult(result.getString(AccountManager.KEY_AUTHTOKEN),
        value(am, account, result, "merchantId"), value(am, account, result, "employeeId"),
        value(am, account, result, "appId"), value(am, account, result, "baseUrl"));
  }

  private static String value(AccountManager am, Account account, Bundle result, String key) {
    String v = result.getString(key);
    return v != null ? v : am.getUserData(account, key);
  }
}
