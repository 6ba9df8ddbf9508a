/*
 * Contract: a reader names the settings it needs, then is handed them once read.
 */
package com.calvotro.register.settings;

import com.calvotro.common2.settings.Settings;
import com.calvotro.sdk.v3.merchant.SettingName;

import java.util.Collection;

public interface SettingsReader {
    public Collection<SettingName> getRequiredSettings();
    public void readSettings(Settings settings);
}
