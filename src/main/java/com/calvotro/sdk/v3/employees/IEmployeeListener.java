package com.calvotro.sdk.v3.employees;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told by IEmployeeService when the active employee changes; null after a logout.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IEmployeeListener extends IInterface {
  void onActiveEmployeeChanged(Employee employee) throws RemoteException;

  abstract class Stub extends Binder implements IEmployeeListener {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.employees.IEmployeeListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IEmployeeListener behind the binder, or null when it holds none. */
    public static IEmployeeListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IEmployeeListener ? (IEmployeeListener) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
