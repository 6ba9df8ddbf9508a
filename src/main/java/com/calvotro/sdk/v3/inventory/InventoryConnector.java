package com.calvotro.sdk.v3.inventory;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

/**
 * Binds the engine's inventory service ({@link IInventoryService}): creates items; once connected,
 * mService is the interface the inventory helpers read item links through.
 */
public class InventoryConnector extends ServiceConnector<IInventoryService> {

  public InventoryConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.INVENTORY_SERVICE";
  }

  @Override
  protected IInventoryService getServiceInterface(IBinder service) {
    return IInventoryService.Stub.asInterface(service);
  }

  /** Creates the item in the inventory; synchronous, use it off the main thread. */
  public Item createItem(Item item) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IInventoryService s, ResultStatus st) -> s.createItem(item, st));
  }
}
