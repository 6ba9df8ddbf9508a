/*
 * Subclasses ServiceConnector for the customer service; the base class binds it with the action
 * below and the engine package, then waits on the converted interface before every call.
 */
package com.calvotro.sdk.v1.customer;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Binds the engine's customer service ({@link ICustomerService}).
 */
public class CustomerConnector extends ServiceConnector<ICustomerService> {

  public CustomerConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.CUSTOMER_SERVICE";
  }

  @Override
  protected ICustomerService getServiceInterface(IBinder service) {
    // Gives null when the binder holds no local ICustomerService, and onServiceConnected then logs
    // and disconnects.
    return ICustomerService.Stub.asInterface(service);
  }
}
