package com.calvotro.common2.shift;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The engine's shift service behind ShiftConnector. The app makes no calls on it yet.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IShiftService extends IInterface {
  abstract class Stub extends Binder implements IShiftService {
    public static final String DESCRIPTOR = "com.calvotro.common2.shift.IShiftService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IShiftService behind the binder, or null when it holds none. */
    public static IShiftService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IShiftService ? (IShiftService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
