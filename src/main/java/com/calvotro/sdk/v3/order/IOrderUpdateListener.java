package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told by IOrderService after each change of an order, on the thread of the changing call.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IOrderUpdateListener extends IInterface {
  void onOrderUpdated(String orderId) throws RemoteException;

  abstract class Stub extends Binder implements IOrderUpdateListener {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOrderUpdateListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IOrderUpdateListener behind the binder, or null when it holds none. */
    public static IOrderUpdateListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IOrderUpdateListener ? (IOrderUpdateListener) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
