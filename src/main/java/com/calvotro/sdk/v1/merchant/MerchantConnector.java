/*
 * Subclasses ServiceConnector for the merchant data service; the base class binds it with the
 * action below and the engine package, then waits on the converted interface before every call.
 */
package com.calvotro.sdk.v1.merchant;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Binds the engine's merchant data service ({@link IMerchantService}).
 */
public class MerchantConnector extends ServiceConnector<IMerchantService> {

  public MerchantConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.MERCHANT_DATA_SERVICE";
  }

  @Override
  protected IMerchantService getServiceInterface(IBinder service) {
    // Gives null when the binder holds no local IMerchantService, and onServiceConnected then logs
    // and disconnects.
    return IMerchantService.Stub.asInterface(service);
  }
}
