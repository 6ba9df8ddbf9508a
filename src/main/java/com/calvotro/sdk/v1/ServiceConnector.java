package com.calvotro.sdk.v1;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base of the SDK's connectors: binds a service of the host (action {@link #getServiceIntentAction},
 * package {@link #getServiceIntentPackage}), keeps its interface in mService and runs calls on it.
 * A synchronous execute waits for the binding (never on the main thread), runs the call with a
 * fresh {@link ResultStatus} and turns a failing status into a ClientException (4xx) or a
 * ServiceException. An execute with a Callback runs the same on a background thread and answers on
 * mHandler (the main thread).
 */
public abstract class ServiceConnector<S extends IInterface> implements ServiceConnection {
  private static final String TAG = "ServiceConnector";
  public static final String ENGINE_PACKAGE = "com.calvotro.engine";
  /** Held by the engine only: receivers of its broadcasts require it of the sender. */
  public static final String ENGINE_PERMISSION = "com.calvotro.permission.ENGINE";
  public static final String EXTRA_ACCOUNT = "com.calvotro.intent.extra.ACCOUNT";
  public static final String EXTRA_VERSION = "com.calvotro.intent.extra.VERSION";
  private static final long CONNECT_TIMEOUT_MS = 10000;
  private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

  protected final Context mContext;
  protected final Account mAccount;
  protected final OnServiceConnectedListener mClient;
  protected final Handler mHandler = new Handler(Looper.getMainLooper());
  protected volatile S mService;

  /** True from a successful bindService until disconnect (guarded by this). */
  private boolean mBound;
  private final ThreadLocal<Boolean> mInCall = new ThreadLocal<Boolean>();

  public ServiceConnector(Context context, Account account, OnServiceConnectedListener client) {
    mContext = context;
    mAccount = account;
    mClient = client;
  }

  protected abstract String getServiceIntentAction();

  protected String getServiceIntentPackage() {
    return ENGINE_PACKAGE;
  }

  protected int getServiceIntentVersion() {
    return 1;
  }

  protected abstract S getServiceInterface(IBinder service);

  /**
   * Starts the binding unless already bound or binding. Returns false when the bind is refused.
   */
  public synchronized boolean connect() {
    if (mBound) {
      return true;
    }
    Intent intent = new Intent(getServiceIntentAction()).setPackage(getServiceIntentPackage());
    intent.putExtra(EXTRA_VERSION, getServiceIntentVersion());
    if (mAccount != null) {
      intent.putExtra(EXTRA_ACCOUNT, mAccount);
    }
    try {
      mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    } catch (SecurityException e) {
      Log.w(TAG, "bind refused: " + intent, e);
      mBound = false;
    }
    if (!mBound) {
      Log.w(TAG, "unable to bind " + intent);
      notifyAll();
    }
    return mBound;
  }

  public void disconnect() {
    synchronized (this) {
      if (mBound) {
        mBound = false;
        try {
          mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
          Log.w(TAG, "unbind: " + e);
        }
      }
      mService = null;
      notifyAll();
    }
  }

  public boolean isConnected() {
    return mService != null;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    S service = binder != null ? getServiceInterface(binder) : null;
    synchronized (this) {
      if (!mBound) {
        return; // disconnected before the binding arrived
      }
      mService = service;
      notifyAll();
    }
    if (service == null) {
      Log.w(TAG, "no " + getServiceIntentAction() + " interface from " + name);
      disconnect();
    } else if (mClient != null) {
      mClient.onServiceConnected(this);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    synchronized (this) {
      mService = null;
      notifyAll();
    }
    if (mClient != null) {
      mClient.onServiceDisconnected(this);
    }
  }

  /**
   * Connects if needed and blocks until the service is bound or the timeout passes. On the main
   * thread it cannot wait (the binding is delivered there), so it only checks.
   */
  public void waitForConnection() throws BindingException {
    if (mService != null) {
      return;
    }
    connect();
    if (Looper.myLooper() != Looper.getMainLooper()) {
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CONNECT_TIMEOUT_MS);
      synchronized (this) {
        while (mService == null && mBound) {
          long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
          if (left <= 0) {
            break;
          }
          try {
            wait(left);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
    }
    if (mService == null) {
      throw new BindingException("not connected to " + getServiceIntentAction());
    }
  }

  /** True while the current thread is inside a service call made by this connector. */
  protected boolean isInServiceCall() {
    return Boolean.TRUE.equals(mInCall.get());
  }

  protected <T> T execute(ServiceCallable<S, T> callable) throws RemoteException, ClientException, ServiceException, BindingException {
    return call(callable, new ResultStatus());
  }

  protected void execute(final ServiceRunnable<S> runnable) throws RemoteException, ClientException, ServiceException, BindingException {
    call(asCallable(runnable), new ResultStatus());
  }

  protected <T> void execute(final ServiceCallable<S, T> callable, final Callback<T> callback) {
    sExecutor.execute(new Runnable() {
      @Override
      public void run() {
        final ResultStatus status = new ResultStatus();
        try {
          final T result = call(callable, status);
          if (callback != null) {
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                callback.onServiceSuccess(result, status);
              }
            });
          }
        } catch (ResultStatusException e) {
          postFailure(callback, e.getResultStatus());
        } catch (BindingException | RemoteException e) {
          Log.w(TAG, getServiceIntentAction() + " connection failure", e);
          if (callback != null) {
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                callback.onServiceConnectionFailure();
              }
            });
          }
        } catch (RuntimeException e) {
          Log.w(TAG, getServiceIntentAction() + " call failed", e);
          postFailure(callback, new ResultStatus(ResultStatus.SERVICE_ERROR, String.valueOf(e)));
        }
      }
    });
  }

  protected void execute(final ServiceRunnable<S> runnable, final Callback<Void> callback) {
    execute(asCallable(runnable), callback);
  }

  private void postFailure(final Callback<?> callback, final ResultStatus status) {
    if (callback != null) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onServiceFailure(status);
        }
      });
    }
  }

  private <T> T call(ServiceCallable<S, T> callable, ResultStatus status) throws RemoteException, ClientException, ServiceException, BindingException {
    waitForConnection();
    S service = mService;
    if (service == null) {
      throw new BindingException("not connected to " + getServiceIntentAction());
    }
    Boolean outer = mInCall.get();
    mInCall.set(Boolean.TRUE);
    T result;
    try {
      result = callable.call(service, status);
    } finally {
      mInCall.set(outer);
    }
    if (!status.isSuccess()) {
      if (status.isClientError()) {
        throw new ClientException(status);
      }
      throw new ServiceException(status);
    }
    return result;
  }

  private static <S> ServiceCallable<S, Void> asCallable(final ServiceRunnable<S> runnable) {
    return new ServiceCallable<S, Void>() {
      @Override
      public Void call(S service, ResultStatus status) throws RemoteException {
        runnable.run(service, status);
        return null;
      }
    };
  }

  public interface OnServiceConnectedListener {
    void onServiceConnected(ServiceConnector<?> connector);

    void onServiceDisconnected(ServiceConnector<?> connector);
  }

  /** Answers of an asynchronous execute, delivered on the main thread. */
  public interface Callback<T> {
    void onServiceSuccess(T result, ResultStatus status);

    void onServiceFailure(ResultStatus status);

    void onServiceConnectionFailure();
  }

  public interface ServiceCallable<S, T> {
    T call(S service, ResultStatus status) throws RemoteException;
  }

  public interface ServiceRunnable<S> {
    void run(S service, ResultStatus status) throws RemoteException;
  }
}
