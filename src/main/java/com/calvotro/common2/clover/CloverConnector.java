/*
 * Binds to a remote Clover service and wraps its calls, either as blocking calls that throw on
 * failure or as calls that pass a callback to the inherited execute. It also keeps a cached Clover
 * object and sends property changes from the service to registered listeners. A single binder
 * listener, OnCloverListenerParent, is held while local listeners exist. It merges each change
 * into the cached object and posts it to every live listener on mHandler. The cache is filled only
 * by getClover, so changes are ignored until that has run once. Registration, removal and
 * disconnect share the connector's monitor, so at most one remote listener is held at a time.
 */
package com.calvotro.common2.clover;

import android.accounts.Account;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.OrdersImpl;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.apps.App;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloverConnector extends ServiceConnector<ICloverService>{
  /**
   * Cached by getClover and updated in place by OnCloverListenerParent; while it is still null,
   * incoming property changes are ignored.
   */
  private Clover clover;
  /**
   * The single binder listener registered with the service; it is guarded by synchronizing on this
   * connector and is null whenever no remote registration is held.
   */
  private OnCloverListenerParent mListener;

  /**
   * Weak references keep the connector from holding a registered fragment alive; cleared entries
   * are skipped but not pruned. Copy-on-write lets binder threads iterate while other threads add
   * or remove.
   */
  private final List<WeakReference<OnCloverChangedListener>> mOnCloverChangedListeners = new CopyOnWriteArrayList<WeakReference<OnCloverChangedListener>>();
  final Orders orders;

  public CloverConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);

    orders = new OrdersImpl(this);
  }

  /**
   * Delivers the change on the handler thread instead of the binder thread. The fragment checks
   * run when the runnable executes, not when it is posted, so a fragment that pauses or detaches
   * in between is skipped.
   */
  private void postOnCloverChanged(final Clover clover, final OnCloverChangedListener listener) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (listener instanceof Fragment) {
          Fragment fragment = (Fragment) listener;
          // A fragment with no activity, or one that is detached or not resumed, gets no callback
          // and will not receive this change later.
          if (fragment.getActivity() == null || fragment.isDetached() || !fragment.isResumed()) {
        	  //Add any additional fragment types that have their own logic above.
          	  return;
          }
        }
        // Dismissed CommonFragments are skipped as well.
        if (listener instanceof CommonFragment) {
        	CommonFragment fragment = (CommonFragment) listener;
	        if(fragment.isDismissed()){
	        	return;
	        }
        }
        listener.onCloverChanged(clover);
      }
    });
  }

  /**
   * The action, package and version together name the service this connector binds to.
   */
  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.common.intent.action.CLOVER_SERVICE";
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  /**
   * Turns the raw binder into the typed interface, giving the local object in the same process or
   * a proxy otherwise.
   */
  @Override
  protected ICloverService getServiceInterface(IBinder service) {
    return ICloverService.Stub.asInterface(service);
  }

  /**
   * Local listeners are dropped first so no further changes are sent out. The remote listener is
   * then unregistered if the service is still held, and it is destroyed even when that remote call
   * fails. Only after that does the base class tear down the binding.
   */
  @Override
  public void disconnect() {
    // unregister from receiving changes to the Clover object
    mOnCloverChangedListeners.clear();
    synchronized (this) {
      if (this.mListener != null) {
        if (this.mService != null) {
          try {
            this.mService.removeListener2(this.mListener, new ResultStatus());
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
        // Cuts the parent's link to this connector so any callback already in flight does nothing.
        this.mListener.destroy();
        this.mListener = null;
      }
    }
    super.disconnect();
  }

  /**
   * Blocking fetch; the result is also stored in the clover field, which is what lets
   * OnCloverListenerParent apply later changes.
   */
  public Clover getClover() throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new CloverCallable<Clover>() {
      @Override
      public Clover call(ICloverService service, ResultStatus status) throws RemoteException {
        clover = service.getClover(status);
        return clover;
      }
    });
  }

  /**
   * Throws on failure, unlike the setters that take a CloverCallback.
   */
  public void setTestMode(final boolean testMode) throws RemoteException, ClientException, ServiceException, BindingException {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.setTestMode(testMode, status);
      }
    });
  }

  /**
   * Passes the callback to execute instead of throwing; the Void result carries only the status.
   */
  public void setCardSwiper(final String value, final CloverCallback<Void> callback) {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.setCardSwiper(value, status);
      }
    }, callback);
  }

  /**
   * Pass-through: the bundle goes to the service unchanged, and the reply bundle is delivered to
   * callback.
   */
  public void request(final Bundle data, Callback<Bundle> callback) {
    execute(new CloverCallable<Bundle>() {
      @Override
      public Bundle call(ICloverService service, ResultStatus status) throws RemoteException {
        return service.request(data, status);
      }
    }, callback);
  }

  /**
   * The remote listener is requested only when the local list is empty at call time. The null
   * check on mListener inside the monitor stops a second registration if two callers both pass the
   * emptiness test. The default CloverCallback only logs, so a failed registration leaves the
   * listener added locally with no changes arriving.
   */
  public void addOnCloverChangedListener(OnCloverChangedListener listener) {
    if (mOnCloverChangedListeners.isEmpty()) {
      // register for receiving changes to the Clover object
      execute(new CloverRunnable() {
        @Override
        public void run(ICloverService service, ResultStatus status) throws RemoteException {
          synchronized (CloverConnector.this) {
            if (mListener == null) {
              mListener = new OnCloverListenerParent(CloverConnector.this);
              service.addListener2(mListener, status);
            }
          }
        }
      }, new CloverCallback<Void>());

    }
    // Added after the registration call is issued. Duplicates are allowed, and each copy gets its
    // own notification.
    mOnCloverChangedListeners.add(new WeakReference < OnCloverChangedListener>(listener));
  }

  @Override
  protected String getServiceIntentPackage() {
    return "com.calvotro.engine";
  }

  /**
   * Matches by identity and removes only the first matching entry, so a listener added twice must
   * be removed twice. Once the list is empty, the remote listener is unregistered, but only while
   * connected. If removeListener2 throws, mListener stays set and registered.
   */
  public void removeOnCloverChangedListener(OnCloverChangedListener listener) {
    if(mOnCloverChangedListeners == null || mOnCloverChangedListeners.isEmpty()){
      return;
    }
    WeakReference<OnCloverChangedListener> listenerToRemove = null;
    for(WeakReference<OnCloverChangedListener> each : mOnCloverChangedListeners){
      OnCloverChangedListener eachListener = each.get();
      if(eachListener != null && eachListener == listener){
        listenerToRemove = each;
        break;
      }
    }
    if(listenerToRemove != null){
      mOnCloverChangedListeners.remove(listenerToRemove);
    }
    if (mOnCloverChangedListeners.isEmpty()) {
      synchronized (CloverConnector.this) {
        if (isConnected() && mListener != null) {
          try {
            mService.removeListener2(mListener, new ResultStatus());
            mListener.destroy();
            mListener = null;
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Receives changes from the service on binder threads. It is static and holds the connector in a
   * field that destroy clears, so after unregistering, the service's reference to this stub no
   * longer reaches the connector.
   */
  private static class OnCloverListenerParent extends ICloverListener2.Stub {
    private CloverConnector mConnector;
    private OnCloverListenerParent(CloverConnector connector) {
      this.mConnector = connector;
    }

    /**
     * Synced properties are merged into the cached Clover before listeners are notified. The local
     * copy of the connector field guards against destroy running in the middle of the call.
     */
    @Override public void onPropertiesChanged(Bundle properties) throws RemoteException {
      final CloverConnector connector = mConnector;
      if (connector != null && connector.clover != null) {
        connector.clover.put(properties);
        onCloverChanged(connector, connector.clover);
      }
    }

    /**
     * Same flow as onPropertiesChanged, but merged with putLocal.
     */
    @Override public void onLocalPropertiesChanged(Bundle properties) throws RemoteException {
      final CloverConnector connector = mConnector;
      if (connector != null && connector.clover != null) {
        connector.clover.putLocal(properties);
        onCloverChanged(connector, connector.clover);
      }
    }

    /**
     * Posts one runnable per live listener and skips cleared weak references. Every listener
     * receives the same shared Clover instance, which later changes keep mutating.
     */
    private void onCloverChanged(final CloverConnector connector, final Clover clover) {
      if (connector.mOnCloverChangedListeners != null && !connector.mOnCloverChangedListeners.isEmpty()) {
        for (WeakReference<OnCloverChangedListener> each : connector.mOnCloverChangedListeners) {
          final OnCloverChangedListener listener = each.get();
          if (listener != null) {
            connector.postOnCloverChanged(clover, listener);
          }
        }
      }
    }

    public void destroy() {
      mConnector = null;
    }
  }

  public interface OnCloverChangedListener {
    void onCloverChanged(final Clover clover);
  }

  /**
   * Blocking lookup of one app by its package name.
   */
  public App getAppsByPackageName(final String packageName) throws RemoteException, ServiceException, BindingException, ClientException  {
    return execute(new CloverCallable<App>() {
      @Override
      public App call(ICloverService service, ResultStatus status) throws RemoteException {
        return service.getAppByPackageName(packageName, status);
      }
    });
  }

  /**
   * Default callback that only logs; used where the caller needs no outcome, as with listener
   * registration.
   */
  public static class CloverCallback<T> implements Callback<T> {
    @Override
    public void onServiceSuccess(T result, ResultStatus status) {
      ALog.d(this, "on service success: %s", status);
    }
    @Override
    public void onServiceFailure(ResultStatus status) {
      ALog.w(this, "on service failure: %s", status);
    }
    @Override
    public void onServiceConnectionFailure() {
      ALog.w(this, "on service connect failure");
    }
  }

  /**
   * Like setCardSwiper, each of these setters forwards one value and reports only through the
   * callback.
   */
  public void setNotesOnOrder(final boolean value, final CloverCallback<Void> callback) {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.setNotesOnOrder(value, status);
      }
    }, callback);
  }

  public void setStayInCategory(final boolean value, final CloverCallback<Void> callback) {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.setStayInCategory(value, status);
      }
    }, callback);
  }

  public void setRemoveTaxEnabled(final boolean value, final CloverCallback<Void> callback) {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
        service.setRemoveTaxEnabled(value, status);
      }
    }, callback);
  }

  public void setGroupLineItems(final boolean value, final CloverCallback<Void> callback) {
    execute(new CloverRunnable() {
      @Override
      public void run(ICloverService service, ResultStatus status) throws RemoteException {
    	service.setGroupLineItems(value, status);
      }
    }, callback);
  }

  /**
   * Narrow the generic service callable and runnable to ICloverService so the anonymous classes
   * above stay short.
   */
  private static abstract class CloverCallable<T> implements ServiceCallable<ICloverService, T> {}
  private static abstract class CloverRunnable implements ServiceRunnable<ICloverService> {}

}
