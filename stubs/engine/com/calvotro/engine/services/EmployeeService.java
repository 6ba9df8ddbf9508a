// Stand-in for the engine app's employee service: the active employee, logout, change listeners.
package com.calvotro.engine.services;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.IEmployeeListener;
import com.calvotro.sdk.v3.employees.IEmployeeService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine app's employee service (IEmployeeService, bound by EmployeeConnector):
 * the active employee as MerchantService keeps it (at first the merchants provider's active or
 * ADMIN employee), logout, and listeners told each change (null after a logout) on the thread of
 * the change.
 */
public class EmployeeService extends IEmployeeService.Stub {
  private static final String TAG = "EmployeeService";

  private final MerchantService merchants;
  private final List<IEmployeeListener> listeners = new CopyOnWriteArrayList<IEmployeeListener>();

  EmployeeService(MerchantService merchants) {
    this.merchants = merchants;
  }

  /** The active employee, null when nobody is logged in. */
  @Override
  public Employee getEmployee(ResultStatus status) {
    String id = merchants.activeEmployeeId();
    return id != null ? toEmployee(merchants.employeeById(id)) : null;
  }

  @Override
  public void logout(ResultStatus status) {
    merchants.setActiveEmployee(null);
  }

  @Override
  public void addListener(IEmployeeListener listener, ResultStatus status) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeListener(IEmployeeListener listener, ResultStatus status) {
    listeners.remove(listener);
  }

  void notifyChanged(Bundle employee) {
    for (IEmployeeListener l : listeners) {
      try {
        l.onActiveEmployeeChanged(toEmployee(employee));
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "listener", e);
      }
    }
  }

  static Employee toEmployee(Bundle b) {
    if (b == null) {
      return null;
    }
    Employee e = new Employee().setId(b.getString("employeeId")).setName(b.getString("employeeName"))
        .setPin(b.getString("employeeUnhashedPin"));
    String role = b.getString("employeeRole");
    for (AccountRole r : AccountRole.values()) {
      if (r.name().equals(role)) {
        e.setRole(r);
      }
    }
    return e;
  }
}
