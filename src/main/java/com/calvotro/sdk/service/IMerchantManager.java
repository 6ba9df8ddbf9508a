package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The engine's merchant service (MerchantManagerImpl): merchants by id, the active merchant, their
 * properties and local properties, employees, requests and endpoint calls. Employee results are
 * bundles readable by EmployeeImpl; a null employee id means the active employee.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IMerchantManager extends IInterface {
  void registerCallback(IMerchantManagerCallback callback) throws RemoteException;

  void unregisterCallback(IMerchantManagerCallback callback) throws RemoteException;

  String getActiveMerchantId() throws RemoteException;

  boolean setActiveMerchantId(String merchantId) throws RemoteException;

  String[] getMerchantIds() throws RemoteException;

  /** The payload may carry a ResultReceiver under "callback" for progress and the result. */
  boolean addMerchant(Bundle payload) throws RemoteException;

  Bundle request(String merchantId, Bundle request) throws RemoteException;

  Bundle getEmployee(String merchantId, String employeeId) throws RemoteException;

  Bundle findEmployeeIdByPin(String merchantId, String pin) throws RemoteException;

  /** A null employee id logs the active employee out. */
  Bundle setActiveEmployee(String merchantId, String employeeId) throws RemoteException;

  boolean get(String merchantId, String endpoint, IEndpointCallback callback) throws RemoteException;

  boolean post(String merchantId, String endpoint, String body, IEndpointCallback callback) throws RemoteException;

  Bundle getProperties(String merchantId) throws RemoteException;

  Bundle getLocalProperties(String merchantId) throws RemoteException;

  /** Merges the given keys into the stored properties. */
  void setProperties(String merchantId, Bundle properties) throws RemoteException;

  void setLocalProperties(String merchantId, Bundle localProperties) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantManager {
    public static final String DESCRIPTOR = "com.calvotro.sdk.service.IMerchantManager";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IMerchantManager behind the binder, or null when it holds none. */
    public static IMerchantManager asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IMerchantManager ? (IMerchantManager) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
