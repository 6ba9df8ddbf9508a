// Stand-in for the engine app's metrics provider: authority com.calvotro.metrics, SQLite-backed.
package com.calvotro.engine.providers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Counters and timer metrics (name, value, tags as JSON). Inserting a counter sets it (one row per
 * name); updating one adds the given value to it, starting from 0, and keeps its tags unless given. Metrics are kept one row each.
 */
public class MetricsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.metrics";

  private final int counter;

  public MetricsProvider() {
    super(AUTHORITY);
    counter = serve("counter", "counter");
    serve("metric", "metric");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    if (match(uri) != counter || selection != null || !values.containsKey("name")) {
      return super.update(uri, values, selection, selectionArgs);
    }
    String name = values.getAsString("name");
    Long delta = values.getAsLong("value");
    ContentValues row = new ContentValues(values);
    Cursor c = db().query("counter", new String[] {"value", "tags"}, "name=?", new String[] {name}, null, null, null);
    try {
      boolean found = c.moveToFirst();
      row.put("value", (found ? c.getLong(0) : 0L) + (delta != null ? delta : 0L));
      if (found && !row.containsKey("tags")) {
        row.put("tags", c.getString(1));
      }
    } finally {
      c.close();
    }
    db().insertWithOnConflict("counter", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    notifyChange(uri);
    return 1;
  }
}
