package com.calvotro.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A named table (or SQL view) of a provider's database, with the content URI it is served under
 * and the SQL that creates it. query and delete take the provider's arguments; the uri is there
 * for views that read it and is not used here.
 */
public class View {
  private final String mName;
  private final Uri mContentUri;
  private final String mCreateSql;

  public View(String name, Uri contentUri, String createSql) {
    mName = name;
    mContentUri = contentUri;
    mCreateSql = createSql;
  }

  public String getViewName() {
    return mName;
  }

  public Uri getContentUri() {
    return mContentUri;
  }

  /** Runs the creating SQL, if any. */
  public void create(SQLiteDatabase db) {
    if (mCreateSql != null) {
      db.execSQL(mCreateSql);
    }
  }

  /** A null limit (or projection) means all rows (or columns). */
  public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder, String limit) {
    return db.query(Schema.escapeId(mName), projection, selection, selectionArgs, null, null, sortOrder, limit);
  }

  /** Returns the number of rows deleted. */
  public int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
    return db.delete(Schema.escapeId(mName), selection, selectionArgs);
  }
}
