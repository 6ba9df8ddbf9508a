// Stand-in for the engine app's content providers: the common part, one URI path to one table.
package com.calvotro.engine.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.calvotro.engine.Engine;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider whose paths each stand for a table (or a view, for queries) of the engine database.
 * The account_name/account_type query parameters are ignored; a "limit" parameter limits a query.
 * Inserts replace a row with the same unique key. Every change notifies the URI, and each cursor
 * watches the whole authority, so open loaders reload.
 */
public abstract class TableProvider extends ContentProvider {
  private final String authority;
  private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
  private final List<String[]> tables = new ArrayList<>();

  protected TableProvider(String authority) {
    this.authority = authority;
  }

  /** Serves path from table: queries read queryTable, changes write writeTable (null: read-only). */
  protected final int serve(String path, String queryTable, String writeTable) {
    int code = tables.size();
    tables.add(new String[] {queryTable, writeTable});
    matcher.addURI(authority, path, code);
    return code;
  }

  protected final int serve(String path, String table) {
    return serve(path, table, table);
  }

  /** The match code of uri; IllegalArgumentException for a path this provider does not serve. */
  protected final int match(Uri uri) {
    int code = matcher.match(uri);
    if (code == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("unknown uri " + uri);
    }
    return code;
  }

  protected String queryTable(int code, String selection) {
    return tables.get(code)[0];
  }

  private String writeTable(Uri uri) {
    String table = tables.get(match(uri))[1];
    if (table == null) {
      throw new UnsupportedOperationException("read-only uri " + uri);
    }
    return table;
  }

  protected final SQLiteDatabase db() {
    return Engine.db();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(queryTable(match(uri), selection));
    Cursor cursor = builder.query(db(), projection, selection, selectionArgs, null, null, sortOrder,
        uri.getQueryParameter("limit"));
    return watch(cursor);
  }

  /** Lets the cursor's observers hear of any change under this authority. */
  protected final Cursor watch(Cursor cursor) {
    cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + authority));
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db().insertWithOnConflict(writeTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    if (id < 0) {
      return null;
    }
    notifyChange(uri);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count = db().update(writeTable(uri), values, selection, selectionArgs);
    if (count > 0) {
      notifyChange(uri);
    }
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = db().delete(writeTable(uri), selection, selectionArgs);
    if (count > 0) {
      notifyChange(uri);
    }
    return count;
  }

  protected final void notifyChange(Uri uri) {
    getContext().getContentResolver().notifyChange(uri.buildUpon().clearQuery().build(), null);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
