// Stand-in for the engine app's settings provider: authority com.calvotro.settings, SQLite-backed.
package com.calvotro.engine.providers;

/**
 * Device settings as name/value rows: "merchant" (merchant_id, device_id, auth_token,
 * device_registered, swiping_enabled, ...) and "config" (target, signatures, server CAs). An
 * insert replaces the value stored under the same name. The "keyStoreUnlock" call has nothing to
 * unlock here: the stand-in keeps no key store.
 */
public class SettingsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.settings";

  public SettingsProvider() {
    super(AUTHORITY);
    serve("merchant", "settings_merchant");
    serve("config", "settings_config");
  }
}
