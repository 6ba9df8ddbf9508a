package com.calvotro.sdk.v3.employees;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's employee service behind EmployeeConnector: the active (logged-in) employee, logout,
 * and listeners told when the active employee changes (null after a logout).
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IEmployeeService extends IInterface {
  Employee getEmployee(ResultStatus status) throws RemoteException;

  void logout(ResultStatus status) throws RemoteException;

  void addListener(IEmployeeListener listener, ResultStatus status) throws RemoteException;

  void removeListener(IEmployeeListener listener, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IEmployeeService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.employees.IEmployeeService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IEmployeeService behind the binder, or null when it holds none. */
    public static IEmployeeService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IEmployeeService ? (IEmployeeService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
