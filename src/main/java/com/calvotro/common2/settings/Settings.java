package com.calvotro.common2.settings;

import com.calvotro.sdk.v3.merchant.Setting;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings read by one GetSettingsTask, by name. A name that was not found reads as its
 * default (getBoolean, getInt) or as an empty setting with only its name (getSetting).
 */
public class Settings {

  private final Map<String, Setting> settings = new LinkedHashMap<String, Setting>();

  public void put(Setting setting) {
    if (setting != null && setting.getName() != null) {
      settings.put(setting.getName(), setting);
    }
  }

  public Setting getSetting(String name) {
    Setting setting = settings.get(name);
    return setting != null ? setting : new Setting().setName(name);
  }

  public String getString(String name, String defaultValue) {
    Setting setting = settings.get(name);
    return setting != null && setting.getValue() != null ? setting.getValue() : defaultValue;
  }

  /** "true" in any case is true, any other stored value false. */
  public Boolean getBoolean(String name, boolean defaultValue) {
    String value = getString(name, null);
    return value != null ? Boolean.valueOf(value.trim()) : defaultValue;
  }

  /** A stored value that is not a whole number reads as the default. */
  public int getInt(String name, int defaultValue) {
    String value = getString(name, null);
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        // fall through to the default
      }
    }
    return defaultValue;
  }
}
