package com.calvotro.common2;

import android.database.Cursor;

import com.calvotro.content.JsonContentType;
import com.calvotro.content.Projection;
import com.calvotro.sdk.JSONifiable;

/**
 * This class encapsulates the same information carried by {@link com.calvotro.content.JsonContentType}
 * but eliminates the template declarations to save code horizontally and vertically.
 *
 * @param <T> The content type to work with
 */
public class CloverContentType<T extends JSONifiable> {

  private JSONifiable.Creator<T> mCreator;
  private JsonContentType mJsonType;

  public CloverContentType(JSONifiable.Creator<T> creator, Projection projection) {
    mCreator = creator;
    mJsonType = new JsonContentType(projection);
  }

  /**
   * Converts the cursor's current row through the projection-based JSON type, then has the creator
   * build a T from that JSON.
   */
  public T fromCursor(Cursor cursor) {
    return mCreator.create(mJsonType.fromCursor(cursor));
  }
}
