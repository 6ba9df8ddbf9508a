package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

/**
 * Reads the named settings through the settings service off the main thread and hands them to
 * onSafePostExecute. The level chooses which settings count: any, only device-level ones, or only
 * merchant-level ones. A setting that cannot be read is left out.
 */
public class GetSettingsTask extends ConnectorSafeAsyncTask<String, Void, Settings> {

  public enum Level {
    ANY, DEVICE, MERCHANT
  }

  private final Context mAppContext;
  private final Level mLevel;

  public GetSettingsTask(Context context, Level level) {
    super(context);
    mAppContext = context.getApplicationContext();
    mLevel = level != null ? level : Level.ANY;
  }

  @Override
  protected Settings doInBackground(String... names) {
    Settings settings = new Settings();
    if (names == null) {
      return settings;
    }
    SettingsConnector connector = new SettingsConnector(mAppContext);
    try {
      for (String name : names) {
        try {
          Setting setting = connector.getSetting(name);
          if (setting != null && matches(setting)) {
            if (setting.getName() == null) {
              setting.setName(name);
            }
            settings.put(setting);
          }
        } catch (Exception e) {
          ALog.w(this, e, "failed reading setting %s", name);
        }
      }
    } finally {
      connector.disconnect();
    }
    return settings;
  }

  private boolean matches(Setting setting) {
    switch (mLevel) {
      case DEVICE:
        return setting.isNotNullDevice();
      case MERCHANT:
        return !setting.isNotNullDevice();
      default:
        return true;
    }
  }
}
