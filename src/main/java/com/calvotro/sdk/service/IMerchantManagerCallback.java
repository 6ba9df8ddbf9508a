package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of the engine's merchant service: merchants made active, added or removed, and changes of
 * a merchant's employees, properties or local properties.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IMerchantManagerCallback extends IInterface {
  void onActiveChanged(String merchantId, String merchantName) throws RemoteException;

  void onMerchantAdded(String merchantId, String merchantName) throws RemoteException;

  void onMerchantRemoved(String merchantId, String merchantName) throws RemoteException;

  void onMerchantEmployeesChanged(String merchantId, Bundle properties) throws RemoteException;

  void onMerchantPropertiesChanged(String merchantId, Bundle properties) throws RemoteException;

  void onMerchantLocalPropertiesChanged(String merchantId, Bundle localProperties) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantManagerCallback {
    public static final String DESCRIPTOR = "com.calvotro.sdk.service.IMerchantManagerCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IMerchantManagerCallback behind the binder, or null when it holds none. */
    public static IMerchantManagerCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IMerchantManagerCallback ? (IMerchantManagerCallback) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
