package com.calvotro.sdk.v1.customer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The engine's customer service behind CustomerConnector. The app makes no calls on it yet.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface ICustomerService extends IInterface {
  abstract class Stub extends Binder implements ICustomerService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v1.customer.ICustomerService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local ICustomerService behind the binder, or null when it holds none. */
    public static ICustomerService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof ICustomerService ? (ICustomerService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
