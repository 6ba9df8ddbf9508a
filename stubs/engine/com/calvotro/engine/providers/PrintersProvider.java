// Stand-in for the engine app's printer provider: authority com.calvotro.printers, SQLite-backed.
package com.calvotro.engine.providers;

/**
 * The device's printers, read-only: device_categories has one row per printer and category it is
 * set up for (uuid, name, type, supports_cash_drawer, mac, ip, category: RECEIPT or ORDER).
 */
public class PrintersProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.printers";

  public PrintersProvider() {
    super(AUTHORITY);
    serve("device_categories", "device_categories", null);
  }
}
