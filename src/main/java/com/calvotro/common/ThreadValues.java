package com.calvotro.common;

import android.content.ContentValues;

/**
 * One reusable ContentValues per thread; get() hands it back emptied, so a caller fills it afresh.
 */
public class ThreadValues extends ThreadLocal<ContentValues> {

  @Override
  protected ContentValues initialValue() {
    return new ContentValues();
  }

  @Override
  public ContentValues get() {
    ContentValues values = super.get();
    values.clear();
    return values;
  }
}
