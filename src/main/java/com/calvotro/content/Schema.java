package com.calvotro.content;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The views of one provider database, in order: they are created in this order, and synced in
 * this order (deletes in reverse).
 */
public class Schema {
  private final List<View> mViews;

  public Schema(View... views) {
    mViews = Collections.unmodifiableList(new ArrayList<View>(Arrays.asList(views)));
  }

  public List<View> getViews() {
    return mViews;
  }

  /** The view of that name, or null. */
  public View getView(String name) {
    for (View view : mViews) {
      if (view.getViewName().equals(name)) {
        return view;
      }
    }
    return null;
  }

  public void create(SQLiteDatabase db) {
    for (View view : mViews) {
      view.create(db);
    }
  }

  /** Quotes an SQL identifier: state becomes `state`, and a backquote inside is doubled. */
  public static String escapeId(String id) {
    return "`" + id.replace("`", "``") + "`";
  }
}
