/*
 * Each setting is written in turn through one SettingsConnector, which the finally block
 * disconnects even when something escapes the per-setting catch.
 */
package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

/**
 * Stores settings through the settings service off the main thread. The result is true when every
 * setting was stored.
 */
public class SetSettingsTask extends ConnectorSafeAsyncTask<Setting, Void, Boolean> {

  private final Context mAppContext;

  public SetSettingsTask(Context context) {
    super(context);
    mAppContext = context.getApplicationContext();
  }

  @Override
  protected Boolean doInBackground(Setting... settings) {
    // A null array returns true without connecting; an empty array connects, writes nothing and
    // also returns true.
    boolean stored = true;
    if (settings == null) {
      return stored;
    }
    SettingsConnector connector = new SettingsConnector(mAppContext);
    try {
      for (Setting setting : settings) {
        try {
          connector.setSetting(setting);
        } catch (Exception e) {
          // A failure marks the result false but the loop goes on: with three settings where the
          // second throws, the first and third are still written and the result is false.
          stored = false;
          ALog.w(this, e, "failed storing setting %s", setting != null ? setting.getName() : null);
        }
      }
    } finally {
      connector.disconnect();
    }
    return stored;
  }
}
