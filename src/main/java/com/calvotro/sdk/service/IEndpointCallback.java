package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answer of a get or post the merchant service makes to a server endpoint for a merchant.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IEndpointCallback extends IInterface {
  void onSuccess(String result) throws RemoteException;

  void onFailure(int errorCode, String message, String exceptionClassName) throws RemoteException;

  abstract class Stub extends Binder implements IEndpointCallback {
    public static final String DESCRIPTOR = "com.calvotro.sdk.service.IEndpointCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IEndpointCallback behind the binder, or null when it holds none. */
    public static IEndpointCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IEndpointCallback ? (IEndpointCallback) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
