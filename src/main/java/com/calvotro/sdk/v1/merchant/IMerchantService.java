package com.calvotro.sdk.v1.merchant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The engine's merchant data service behind MerchantConnector. The app makes no calls on it yet.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IMerchantService extends IInterface {
  abstract class Stub extends Binder implements IMerchantService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v1.merchant.IMerchantService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IMerchantService behind the binder, or null when it holds none. */
    public static IMerchantService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IMerchantService ? (IMerchantService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
