/*
 * Binds the employee service through ServiceConnector and offers a synchronous getEmployee and a
 * callback-based logout. Listeners are held weakly in mListeners; one EmployeeListenerParent stub
 * is registered with the service while that list is non-empty, and each change the stub receives
 * is posted to every live listener through mHandler. Registration and removal of the stub share
 * this connector's monitor, and disconnect clears the listeners and unregisters the stub before
 * unbinding.
 */
package com.calvotro.sdk.v3.employees;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds the engine's employee service: the active employee, logout, and active-employee changes
 * passed to weakly held listeners on the main thread.
 */
public class EmployeeConnector extends ServiceConnector<IEmployeeService> {
  private static final String TAG = "EmployeeConnector";

  /**
   * Copy-on-write so notify and remove can iterate while another thread adds; weak references let
   * a listener be collected without being removed. Cleared entries still count toward isEmpty, so
   * they keep the service listener registered.
   */
  private final List<WeakReference<OnActiveEmployeeChangedListener>> mListeners = new CopyOnWriteArrayList<WeakReference<OnActiveEmployeeChangedListener>>();
  /**
   * The single stub registered with the service, or null when none is; read and written only under
   * this connector's monitor.
   */
  private EmployeeListenerParent mListener;

  public EmployeeConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.EMPLOYEE_SERVICE";
  }

  @Override
  protected IEmployeeService getServiceInterface(IBinder service) {
    return IEmployeeService.Stub.asInterface(service);
  }

  /** The active employee, or null when nobody is logged in. */
  public Employee getEmployee() throws RemoteException, ClientException, ServiceException, BindingException {
    // Synchronous execute: the service fills the ResultStatus, and ServiceConnector turns failures
    // into the declared exceptions.
    return execute((IEmployeeService s, ResultStatus st) -> s.getEmployee(st));
  }

  public void logout(Callback<Void> callback) {
    execute((IEmployeeService s, ResultStatus st) -> s.logout(st), callback);
  }

  /** The service listener is registered when the first listener is added. */
  public void addOnActiveEmployeeChangedListener(OnActiveEmployeeChangedListener listener) {
    // Tested before this listener is added, so only the first listener starts registration; the
    // call is asynchronous and its failures are only logged by EmployeeCallback.
    if (mListeners.isEmpty()) {
      execute((IEmployeeService service, ResultStatus status) -> {
        synchronized (EmployeeConnector.this) {
          if (mListener == null) {
            // Inside the lambda, this is the connector. The null check under the monitor stops two
            // racing first listeners from registering two stubs.
            mListener = new EmployeeListenerParent(this);
            service.addListener(mListener, status);
          }
        }
      }, new EmployeeCallback<Void>());
    }
    mListeners.add(new WeakReference<OnActiveEmployeeChangedListener>(listener));
  }

  /** Matches by identity; the service listener is dropped with the last listener. */
  public void removeOnActiveEmployeeChangedListener(OnActiveEmployeeChangedListener listener) {
    // Compares by identity and removes only the first match, so a listener added twice must be
    // removed twice.
    for (WeakReference<OnActiveEmployeeChangedListener> each : mListeners) {
      if (each.get() == listener) {
        mListeners.remove(each);
        break;
      }
    }
    if (mListeners.isEmpty()) {
      unregisterListener();
    }
  }

  @Override
  public void disconnect() {
    // The list is cleared and the stub unregistered before super.disconnect, while mService can
    // still reach the service for removeListener.
    mListeners.clear();
    unregisterListener();
    super.disconnect();
  }

  private synchronized void unregisterListener() {
    if (mListener != null) {
      // Read into a local once so the null check and the call see the same service.
      IEmployeeService service = mService;
      if (service != null) {
        try {
          service.removeListener(mListener, new ResultStatus());
        } catch (RemoteException e) {
          Log.w(TAG, "removeListener", e);
        }
      }
      // Runs even when removeListener failed or there was no service, so the stub stops forwarding
      // changes either way.
      mListener.destroy();
      mListener = null;
    }
  }

  private void notifyActiveEmployeeChanged(final Employee employee) {
    for (WeakReference<OnActiveEmployeeChangedListener> each : mListeners) {
      final OnActiveEmployeeChangedListener listener = each.get();
      if (listener != null) {
        // The strong listener reference captured here keeps it alive until its Runnable runs; the
        // employee may be null after a logout.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onActiveEmployeeChanged(employee);
          }
        });
      }
    }
  }

  /** Binder stub handed to the service; holds the connector until destroy(). */
  private static class EmployeeListenerParent extends IEmployeeListener.Stub {
    /**
     * Static so the stub holds the connector only through this field; volatile so destroy on one
     * thread is seen by binder calls on another.
     */
    private volatile EmployeeConnector mConnector;

    EmployeeListenerParent(EmployeeConnector connector) {
      mConnector = connector;
    }

    @Override
    public void onActiveEmployeeChanged(Employee employee) {
      // Copied to a local so destroy cannot null it between the check and the call.
      EmployeeConnector connector = mConnector;
      if (connector != null) {
        connector.notifyActiveEmployeeChanged(employee);
      }
    }

    void destroy() {
      mConnector = null;
    }
  }

  public interface OnActiveEmployeeChangedListener {
    void onActiveEmployeeChanged(Employee employee);
  }

  /** Callback that only logs each outcome; override what is needed. */
  public static class EmployeeCallback<T> implements Callback<T> {
    @Override
    public void onServiceSuccess(T result, ResultStatus status) {
      Log.d(TAG, "on service success: " + status);
    }

    @Override
    public void onServiceFailure(ResultStatus status) {
      Log.w(TAG, "on service failure: " + status);
    }

    @Override
    public void onServiceConnectionFailure() {
      Log.w(TAG, "on service connect failure");
    }
  }
}
