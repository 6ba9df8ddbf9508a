package com.calvotro.content.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvotro.content.Schema;

/**
 * Keeps each synced view's sync token (the opaque bound the last download reached) in the
 * _nsync_token table of the provider's database, created when first needed.
 */
public class SyncProvider {
  public static final String TOKEN_TABLE = "_nsync_token";
  public static final String VIEW_NAME = "view_name";
  public static final String TOKEN = "token";

  private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS `" + TOKEN_TABLE + "` (`"
      + VIEW_NAME + "` TEXT PRIMARY KEY NOT NULL, `" + TOKEN + "` TEXT)";

  /** The stored token of the view, or null when none was stored. */
  public static String getSyncToken(SQLiteDatabase db, String view) {
    db.execSQL(CREATE_SQL);
    Cursor c = db.query(Schema.escapeId(TOKEN_TABLE), new String[] { TOKEN }, Schema.escapeId(VIEW_NAME) + " = ?",
        new String[] { view }, null, null, null);
    try {
      return c.moveToFirst() ? c.getString(0) : null;
    } finally {
      c.close();
    }
  }

  /** Stores (replaces) the view's token; a null token is stored as null. */
  public static void setSyncToken(SQLiteDatabase db, String view, String token) {
    db.execSQL(CREATE_SQL);
    ContentValues values = new ContentValues();
    values.put(VIEW_NAME, view);
    values.put(TOKEN, token);
    db.replaceOrThrow(Schema.escapeId(TOKEN_TABLE), null, values);
  }
}
