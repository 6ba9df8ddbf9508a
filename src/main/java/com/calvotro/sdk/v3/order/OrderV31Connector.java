package com.calvotro.sdk.v3.order;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds the engine's order service and passes its order-change events to weakly held listeners on
 * the main thread. A change counts as a self change when it came from a call this connector made
 * (the service reports changes on the thread of the changing call). OrderConnector adds the calls.
 */
public class OrderV31Connector extends ServiceConnector<IOrderService> {
  private static final String TAG = "OrderV31Connector";

  private final List<WeakReference<OnOrderUpdateListener>> mOnOrderUpdateListeners = new CopyOnWriteArrayList<WeakReference<OnOrderUpdateListener>>();
  private OrderUpdateListenerParent mListener;

  public OrderV31Connector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.ORDER_SERVICE";
  }

  @Override
  protected IOrderService getServiceInterface(IBinder service) {
    return IOrderService.Stub.asInterface(service);
  }

  /** The service listener is registered when the first listener is added. */
  public void addOnOrderChangedListener(OnOrderUpdateListener listener) {
    if (mOnOrderUpdateListeners.isEmpty()) {
      execute((IOrderService service, ResultStatus status) -> {
        synchronized (OrderV31Connector.this) {
          if (mListener == null) {
            mListener = new OrderUpdateListenerParent(this);
            service.addOrderUpdateListener(mListener, status);
          }
        }
      }, null);
    }
    mOnOrderUpdateListeners.add(new WeakReference<OnOrderUpdateListener>(listener));
  }

  /** Matches by identity; the service listener is dropped with the last listener. */
  public void removeOnOrderChangedListener(OnOrderUpdateListener listener) {
    for (WeakReference<OnOrderUpdateListener> each : mOnOrderUpdateListeners) {
      if (each.get() == listener) {
        mOnOrderUpdateListeners.remove(each);
        break;
      }
    }
    if (mOnOrderUpdateListeners.isEmpty()) {
      unregisterListener();
    }
  }

  @Override
  public void disconnect() {
    mOnOrderUpdateListeners.clear();
    unregisterListener();
    super.disconnect();
  }

  private synchronized void unregisterListener() {
    if (mListener != null) {
      IOrderService service = mService;
      if (service != null) {
        try {
          service.removeOrderUpdateListener(mListener, new ResultStatus());
        } catch (RemoteException e) {
          Log.w(TAG, "removeOrderUpdateListener", e);
        }
      }
      mListener.destroy();
      mListener = null;
    }
  }

  private void notifyOrderUpdated(final String orderId, final boolean selfChange) {
    for (WeakReference<OnOrderUpdateListener> each : mOnOrderUpdateListeners) {
      final OnOrderUpdateListener listener = each.get();
      if (listener != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onOrderUpdated(orderId, selfChange);
          }
        });
      }
    }
  }

  /** Binder stub handed to the service; holds the connector until destroy(). */
  private static class OrderUpdateListenerParent extends IOrderUpdateListener.Stub {
    private volatile OrderV31Connector mConnector;

    OrderUpdateListenerParent(OrderV31Connector connector) {
      mConnector = connector;
    }

    @Override
    public void onOrderUpdated(String orderId) {
      OrderV31Connector connector = mConnector;
      if (connector != null) {
        connector.notifyOrderUpdated(orderId, connector.isInServiceCall());
      }
    }

    void destroy() {
      mConnector = null;
    }
  }

  public interface OnOrderUpdateListener {
    void onOrderUpdated(String orderId, boolean selfChange);
  }
}
