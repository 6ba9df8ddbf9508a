package com.calvotro.sdk.v3.merchant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's merchant settings service behind SettingsConnector: one setting by its SettingName
 * name (null when not stored), and storing one.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface ISettingsService extends IInterface {
  Setting getSetting(String name, ResultStatus status) throws RemoteException;

  /** Stores the setting under its name, replacing a stored one. */
  void setSetting(Setting setting, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements ISettingsService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.merchant.ISettingsService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local ISettingsService behind the binder, or null when it holds none. */
    public static ISettingsService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof ISettingsService ? (ISettingsService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
