package com.calvotro.common.views;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that carries along the data it was loaded for (such as the loader's arguments), so the
 * receiver of the cursor can tell which request it answers.
 */
public class CursorWithData extends CursorWrapper {

  private final Object data;

  private CursorWithData(Cursor cursor, Object data) {
    super(cursor);
    this.data = data;
  }

  /** Null when cursor is null. */
  public static CursorWithData newInstance(Cursor cursor, Object data) {
    return cursor == null ? null : new CursorWithData(cursor, data);
  }

  public Object getData() {
    return data;
  }
}
