/*
 * Supplies the two pieces ServiceConnector asks its subclasses for: the intent action that names
 * the shift service, and the conversion of its binder to IShiftService.
 */
package com.calvotro.common2.shift;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Binds the engine's shift service ({@link IShiftService}).
 */
public class ShiftConnector extends ServiceConnector<IShiftService> {

  public ShiftConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.common.intent.action.SHIFT_SERVICE";
  }

  @Override
  protected IShiftService getServiceInterface(IBinder service) {
    // Null for a null binder or one with no local IShiftService, such as a binder from another
    // process.
    return IShiftService.Stub.asInterface(service);
  }
}
