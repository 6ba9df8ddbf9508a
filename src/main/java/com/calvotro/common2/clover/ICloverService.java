package com.calvotro.common2.clover;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;

/**
 * The engine's merchant-settings service behind CloverConnector: the Clover bundles, their
 * setters, generic requests, change listeners and app lookup. Each call reports in status.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface ICloverService extends IInterface {
  Clover getClover(ResultStatus status) throws RemoteException;

  void setTestMode(boolean testMode, ResultStatus status) throws RemoteException;

  void setCardSwiper(String value, ResultStatus status) throws RemoteException;

  void setNotesOnOrder(boolean value, ResultStatus status) throws RemoteException;

  void setStayInCategory(boolean value, ResultStatus status) throws RemoteException;

  void setRemoveTaxEnabled(boolean value, ResultStatus status) throws RemoteException;

  void setGroupLineItems(boolean value, ResultStatus status) throws RemoteException;

  Bundle request(Bundle data, ResultStatus status) throws RemoteException;

  /** Registers a listener for changes of the Clover bundles (data and local data). */
  void addListener2(ICloverListener2 listener, ResultStatus status) throws RemoteException;

  void removeListener2(ICloverListener2 listener, ResultStatus status) throws RemoteException;

  App getAppByPackageName(String packageName, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements ICloverService {
    public static final String DESCRIPTOR = "com.calvotro.common2.clover.ICloverService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local ICloverService behind the binder, or null when it holds none. */
    public static ICloverService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof ICloverService ? (ICloverService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
