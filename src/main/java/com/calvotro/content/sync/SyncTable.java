package com.calvotro.content.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calvotro.content.Schema;
import com.calvotro.content.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A table kept in step with the server. Rows arrive as JSON objects keyed by "id"; each top-level
 * key that names a column of the table is stored there (objects and arrays as JSON text, booleans
 * as 0/1), other keys are dropped. With a cache column (a time in ms), rows older than the cache
 * window are dropped after each download and only that window is fetched again.
 */
public class SyncTable extends View {
  public static final String ID_COLUMN = "id";

  private final String mCacheColumn;
  private final long mCacheMillis;

  public SyncTable(String name, Uri contentUri, String createSql) {
    this(name, contentUri, createSql, null, 0);
  }

  public SyncTable(String name, Uri contentUri, String createSql, String cacheColumn, long cacheMillis) {
    super(name, contentUri, createSql);
    mCacheColumn = cacheColumn;
    mCacheMillis = cacheMillis;
  }

  /** Column holding each row's time in ms, or null when the table keeps every row. */
  public String getCacheColumn() {
    return mCacheColumn;
  }

  public long getCacheMillis() {
    return mCacheMillis;
  }

  /** Deletes rows whose cache time is before currentMillis minus the cache window. */
  public void dropCache(SQLiteDatabase db, long currentMillis) {
    if (mCacheColumn != null) {
      db.delete(Schema.escapeId(getViewName()), Schema.escapeId(mCacheColumn) + " < ?",
          new String[] { Long.toString(currentMillis - mCacheMillis) });
    }
  }

  /** Inserts or replaces the row the JSON describes; returns its id, or null when it has none. */
  public String replace(SQLiteDatabase db, String content) {
    JSONObject json = parse(content);
    String id = json != null ? json.optString(ID_COLUMN, null) : null;
    if (id == null) {
      return null;
    }
    Set<String> columns = columns(db);
    ContentValues values = new ContentValues();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (!columns.contains(key)) {
        continue;
      }
      Object value = json.opt(key);
      if (value == null || value == JSONObject.NULL) {
        values.putNull(key);
      } else if (value instanceof Boolean) {
        values.put(key, ((Boolean) value) ? 1 : 0);
      } else if (value instanceof Integer || value instanceof Long) {
        values.put(key, ((Number) value).longValue());
      } else if (value instanceof Number) {
        values.put(key, ((Number) value).doubleValue());
      } else {
        values.put(key, value.toString());
      }
    }
    db.replaceOrThrow(Schema.escapeId(getViewName()), null, values);
    return id;
  }

  /** Deletes the row with the JSON's id; returns that id, or null when no row was deleted. */
  public String deleteByContent(SQLiteDatabase db, String content) {
    JSONObject json = parse(content);
    String id = json != null ? json.optString(ID_COLUMN, null) : null;
    return id != null && deleteById(db, id) > 0 ? id : null;
  }

  /**
   * Called in the transaction that marks the mutation. When it was aborted, or was a fault, the
   * local row is set to the server's (remoteContent), or deleted when the server has none.
   */
  public void onMutationComplete(SQLiteDatabase db, Mutation mutation, Mutation.State state, String remoteContent) {
    if (state == Mutation.State.ABORTED || mutation.getType() == Mutation.Type.FAULT) {
      if (remoteContent != null) {
        replace(db, remoteContent);
      } else {
        deleteById(db, mutation.getItemUuid());
      }
    }
  }

  /** Sets the state of the mutation's row in the mutation table. */
  public static void markMutation(SQLiteDatabase db, Mutation mutation, Mutation.State state) {
    ContentValues values = new ContentValues();
    values.put(Mutation.STATE, state.name());
    db.update(Schema.escapeId(Mutation.TABLE), values, Schema.escapeId(Mutation.ID) + " = ?",
        new String[] { String.valueOf(mutation.getId()) });
  }

  private int deleteById(SQLiteDatabase db, String id) {
    return db.delete(Schema.escapeId(getViewName()), Schema.escapeId(ID_COLUMN) + " = ?", new String[] { id });
  }

  private Set<String> columns(SQLiteDatabase db) {
    Cursor c = db.query(Schema.escapeId(getViewName()), null, null, null, null, null, null, "0");
    try {
      return new HashSet<String>(Arrays.asList(c.getColumnNames()));
    } finally {
      c.close();
    }
  }

  private static JSONObject parse(String content) {
    try {
      return content != null ? new JSONObject(content) : null;
    } catch (JSONException e) {
      return null;
    }
  }
}
