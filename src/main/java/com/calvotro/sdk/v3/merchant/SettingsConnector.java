package com.calvotro.sdk.v3.merchant;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

/**
 * Reads and stores the active merchant's settings through the engine's settings service.
 * Synchronous: use it off the main thread.
 */
public class SettingsConnector extends ServiceConnector<ISettingsService> {

  public SettingsConnector(Context context) {
    super(context, null, null);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.SETTINGS_SERVICE";
  }

  @Override
  protected ISettingsService getServiceInterface(IBinder service) {
    return ISettingsService.Stub.asInterface(service);
  }

  /** The setting of that name (a {@link SettingName} name), or null when none is stored. */
  public Setting getSetting(String name) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((ISettingsService s, ResultStatus st) -> s.getSetting(name, st));
  }

  public void setSetting(Setting setting) throws RemoteException, ClientException, ServiceException, BindingException {
    execute((ISettingsService s, ResultStatus st) -> s.setSetting(setting, st));
  }
}
