package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback from ICloverService with the changed keys of the Clover data or local data bundle.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface ICloverListener2 extends IInterface {
  void onPropertiesChanged(Bundle properties) throws RemoteException;

  void onLocalPropertiesChanged(Bundle properties) throws RemoteException;

  abstract class Stub extends Binder implements ICloverListener2 {
    public static final String DESCRIPTOR = "com.calvotro.common2.clover.ICloverListener2";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local ICloverListener2 behind the binder, or null when it holds none. */
    public static ICloverListener2 asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof ICloverListener2 ? (ICloverListener2) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
