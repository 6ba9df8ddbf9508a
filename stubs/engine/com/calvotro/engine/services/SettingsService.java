// Stand-in for the engine app's settings service: settings stored by name.
package com.calvotro.engine.services;

import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.merchant.ISettingsService;
import com.calvotro.sdk.v3.merchant.Setting;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine app's settings service (ISettingsService, bound by SettingsConnector):
 * settings stored by name (a SettingName name); null for a name never stored.
 */
public class SettingsService extends ISettingsService.Stub {
  private final Map<String, String> settings = new HashMap<String, String>();

  @Override
  public synchronized Setting getSetting(String name, ResultStatus status) {
    String json = name != null ? settings.get(name) : null;
    try {
      return json != null ? new Setting(new JSONObject(json)) : null;
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Stores a copy under its name (400 without one), keeping the stored id when there is one. */
  @Override
  public synchronized void setSetting(Setting setting, ResultStatus status) {
    if (setting == null || setting.getName() == null) {
      status.setStatus(400, "setting without a name");
      return;
    }
    Setting copy;
    try {
      copy = new Setting(new JSONObject(setting.getJSONObject().toString()));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    if (copy.getId() == null) {
      Setting stored = getSetting(copy.getName(), status);
      copy.setId(stored != null ? stored.getId() : Ids.nextBase32Id());
    }
    settings.put(copy.getName(), copy.getJSONObject().toString());
  }
}
