/*
 * Builds the default controller: an order connector for the given account, made with the
 * application context so the connector is given no reference to the activity, wrapped in the
 * engine-connected controller.
 */
package com.calvotro.common.authorizations.internal;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.authorizations.internal.data.EngineConnectedAuthController;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * Provides the production {@link AuthController} implementation at run time.
 */
public class Injection {

  public static AuthController provideAuthController(Context context, Account account) {
    OrderConnector orderConnector = new OrderConnector(context.getApplicationContext(), account, null);
    return new EngineConnectedAuthController(orderConnector);
  }
}
