/*
 * Shows a wrapped cursor's rows in the order set by a comparator. On creation and on requery it
 * converts every row to an item, sorts the items, and records which underlying row belongs to each
 * sorted slot. Moves are translated from the sorted position to the underlying row, and the sorted
 * position is tracked separately for getPosition.
 */
package com.calvotro.common2;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortableCursor2<T> extends CursorWrapper {
  public interface CursorConverter<T> extends Comparator<T> {
    public boolean equalsCursor(T item, Cursor cursor);

    public T fromCursor(Cursor cursor);
  }

  /**
   * indices[k] holds the underlying row shown at sorted position k.
   */
  private int[] indices;
  private CursorConverter<T> converter;
  /**
   * Sorted position; -1 means before the first row.
   */
  private int pos = -1;
  private List<T> values = new ArrayList<T>();

  /**
   * Leaves indices null, so moveToPosition uses positions unchanged.
   */
  protected SortableCursor2() {
    super(null);
  }

  public SortableCursor2(Cursor cursor, CursorConverter<T> converter) {
    super(cursor);
    this.converter = converter;
    init();
  }

  private void init() {
    values.clear();
    for (int i = 0; i < getCount(); i++) {
      // super.moveToPosition moves the underlying cursor directly, bypassing the sorted mapping.
      super.moveToPosition(i);
      T value = converter.fromCursor(this);
      values.add(value);
    }

    Collections.sort(values, converter);
    indices = new int[getCount()];
    for (int i = 0; i < getCount(); i++) {
      super.moveToPosition(i);
      // findIndex scans linearly, so building the order makes up to n×n equalsCursor calls, e.g.
      // up to 10,000 for 100 rows.
      int index = findIndex(this);
      if (index != -1) {
        indices[index] = i;
      }
    }

    // Leaves the underlying cursor on its first row; pos is reset only when it no longer fits the
    // row count.
    super.moveToFirst();
    if (pos >= getCount()) {
      pos = 0;
    }
  }

  private int findIndex(Cursor c) {
    for (int i = 0; i < values.size(); i++) {
      if (converter.equalsCursor(values.get(i), c)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean moveToPosition(int position) {
    // An out-of-range position returns false and parks pos before the first or after the last row.
    boolean hasPos = position < getCount() && position >= 0;
    if (hasPos) {
      pos = position;
      // E.g. rows B (0) and A (1) sort to [A, B], giving indices [1, 0], so moveToPosition(0)
      // moves the underlying cursor to row 1.
      int npos = indices != null ? indices[pos] : pos;
      hasPos = super.moveToPosition(npos);
    } else {
      pos = position < 0 ? -1 : getCount();
    }
    return hasPos;
  }

  @Override
  public boolean requery() {
    boolean r = super.requery();
    // The order is built on creation and rebuilt only on requery; otherwise indices stay as last
    // built.
    init();
    return r;
  }

  @Override
  public boolean move(int offset) {
    return moveToPosition(pos + offset);
  }

  @Override
  public boolean moveToNext() {
    return moveToPosition(pos + 1);
  }

  @Override
  public boolean moveToPrevious() {
    return moveToPosition(pos - 1);
  }

  @Override
  public boolean moveToFirst() {
    return moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {
    return moveToPosition(getCount() - 1);
  }

  @Override
  public int getPosition() {
    return pos;
  }
}
