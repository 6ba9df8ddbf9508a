package com.calvotro.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contract for the device-wide settings the engine keeps in its settings provider: name/value
 * text rows, one table per scope, read and written through a ContentResolver.
 */
public final class CloverSettings {
  public static final String AUTHORITY = "com.calvotro.settings";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  /** Column names of every settings table. */
  public static final String NAME = "name";
  public static final String VALUE = "value";

  private CloverSettings() { }

  /** The value stored under name in the settings table at table, or null when there is none. */
  public static String getString(ContentResolver resolver, Uri table, String name) {
    Cursor c = resolver.query(table, new String[] { VALUE }, NAME + "=?", new String[] { name }, null);
    if (c == null) {
      return null;
    }
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  /**
   * Settings of the merchant the device is set up for, e.g. "merchant_id", "device_id",
   * "auth_token", "device_registered".
   */
  public static final class Merchant {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(CloverSettings.CONTENT_URI, "merchant");
    /** Provider call that asks the engine to unlock the device's Android key store. */
    public static final String METHOD_KEYSTORE_UNLOCK = "keyStoreUnlock";

    private Merchant() { }

    /** The value stored under name, or null when it is not set or there is no settings provider. */
    public static String getString(ContentResolver resolver, String name) {
      return CloverSettings.getString(resolver, CONTENT_URI, name);
    }

    /** Stores value under name, replacing any earlier value; true when the provider took it. */
    public static boolean putString(ContentResolver resolver, String name, String value) {
      ContentValues values = new ContentValues();
      values.put(NAME, name);
      values.put(VALUE, value);
      return resolver.insert(CONTENT_URI, values) != null;
    }

    /** Asks the engine to unlock the key store holding the device's key and certificates. */
    public static void keyStoreUnlock(ContentResolver resolver) {
      resolver.call(CONTENT_URI, METHOD_KEYSTORE_UNLOCK, null, null);
    }
  }
}
