package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.settings.CloverSettings;

/**
 * Builds a setting to store: its name and value as text, and for a device-level setting a
 * reference to this device.
 */
public final class SettingFactory {

  private SettingFactory() {
  }

  public static Setting createSetting(Context context, String name, boolean value, boolean deviceLevel) {
    return createSetting(context, name, String.valueOf(value), deviceLevel);
  }

  public static Setting createSetting(Context context, String name, String value, boolean deviceLevel) {
    Setting setting = new Setting().setName(name).setValue(value);
    if (deviceLevel) {
      String deviceId = CloverSettings.Merchant.getString(context.getContentResolver(), "device_id");
      setting.setDevice(new Reference().setId(deviceId));
    }
    return setting;
  }
}
