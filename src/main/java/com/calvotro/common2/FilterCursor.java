package com.calvotro.common2;

import android.database.Cursor;

import com.calvotro.common.views.FilteredCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a cursor whose column holds the given value (a null value keeps the rows where the
 * column is null).
 */
public class FilterCursor extends FilteredCursor {

  public FilterCursor(Cursor cursor, String columnName, String value) {
    super(cursor, matchingRows(cursor, columnName, value));
  }

  private static int[] matchingRows(Cursor cursor, String columnName, String value) {
    List<Integer> rows = new ArrayList<Integer>();
    int column = cursor.getColumnIndexOrThrow(columnName);
    int saved = cursor.getPosition();
    if (cursor.moveToFirst()) {
      do {
        String v = cursor.getString(column);
        if (value == null ? v == null : value.equals(v)) {
          rows.add(cursor.getPosition());
        }
      } while (cursor.moveToNext());
    }
    cursor.moveToPosition(saved);
    int[] result = new int[rows.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = rows.get(i);
    }
    return result;
  }
}
