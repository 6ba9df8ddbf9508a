/*
 * Reads the pre-auth settings and reports to its listener whether register pre-auth is on and the
 * configured amount.
 */
package com.calvotro.register.settings;

import com.calvotro.common2.settings.Settings;
import com.calvotro.sdk.v3.merchant.SettingName;

import java.util.Arrays;
import java.util.Collection;

public class PreAuthSettingsReader implements SettingsReader {
    private SettingsReadListener listener;

    public interface SettingsReadListener {
        void onPreAuthSettingsRead(boolean preAuthEnabled, long preAuthAmount);
    }

    public PreAuthSettingsReader(SettingsReadListener listener) {
        this.listener = listener;
    }

    @Override
    public Collection<SettingName> getRequiredSettings() {
        return Arrays.asList(SettingName.REGISTER_AUTH_ENABLED, SettingName.REGISTER_AUTH_AMOUNT, SettingName.FEATURE_FLAG_REGISTER_PREAUTH);
    }

    @Override
    public void readSettings(Settings settings) {
        boolean merchantPreAuthEnabled = settings.getBoolean(SettingName.REGISTER_AUTH_ENABLED.name(), false);
        boolean preAuthSettingsEnabled = settings.getBoolean(SettingName.FEATURE_FLAG_REGISTER_PREAUTH.name(), false);
        // Read as an int and widened to long; a missing amount gives 0.
        long amount = settings.getInt(SettingName.REGISTER_AUTH_AMOUNT.name(), 0);

        // Pre-auth is on only when both the merchant setting and the feature flag are true; the
        // amount is passed even when it is off.
        listener.onPreAuthSettingsRead(merchantPreAuthEnabled && preAuthSettingsEnabled, amount);
    }
}
