/*
 * Keeps its own position, mPosition, apart from the wrapped cursor's, and goes through the mapping
 * only when moving or reading. Every move method ends in moveToPosition, which clamps out-of-range
 * positions to -1 or the count. Every column getter calls sync first, so that another
 * FilteredCursor moving the shared cursor in between does not make this one read the wrong row.
 */
package com.calvotro.common.views;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A view of some rows of a cursor, in a given order: filtered position i is row filterMapping[i] of
 * the wrapped cursor. Several filtered cursors may share one wrapped cursor; each read first moves
 * the wrapped cursor to the row of this cursor's current position.
 */
public class FilteredCursor extends CursorWrapper {

  private final int[] mFilterMapping;
  /**
   * -1 means before the first row, and getCount() means after the last.
   */
  private int mPosition = -1;

  public FilteredCursor(Cursor cursor, int[] filterMapping) {
    super(cursor);
    mFilterMapping = filterMapping != null ? filterMapping : new int[0];
  }

  @Override
  public int getCount() {
    return mFilterMapping.length;
  }

  @Override
  public int getPosition() {
    return mPosition;
  }

  @Override
  public boolean moveToPosition(int position) {
    final int count = getCount();
    // E.g. with 3 mapped rows, moveToPosition(5) leaves mPosition at 3, so isAfterLast holds and
    // moveToPrevious then lands on 2.
    if (position >= count) {
      mPosition = count;
      return false;
    }
    if (position < 0) {
      mPosition = -1;
      return false;
    }
    mPosition = position;
    // mPosition is set even when the wrapped cursor fails to reach the mapped row. The return
    // value reports only the wrapped cursor's move.
    return super.moveToPosition(mFilterMapping[position]);
  }

  @Override
  public boolean move(int offset) {
    return moveToPosition(mPosition + offset);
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
  public boolean moveToNext() {
    return moveToPosition(mPosition + 1);
  }

  @Override
  public boolean moveToPrevious() {
    return moveToPosition(mPosition - 1);
  }

  @Override
  public boolean isFirst() {
    return mPosition == 0 && getCount() != 0;
  }

  @Override
  public boolean isLast() {
    return getCount() != 0 && mPosition == getCount() - 1;
  }

  @Override
  public boolean isBeforeFirst() {
    // An empty mapping counts as both before-first and after-last.
    return getCount() == 0 || mPosition == -1;
  }

  @Override
  public boolean isAfterLast() {
    return getCount() == 0 || mPosition == getCount();
  }

  /** Puts the shared wrapped cursor back on this cursor's row. */
  private void sync() {
    // Nothing moves while this cursor is off its rows. The wrapped cursor is moved only when it
    // stands on some other row.
    if (mPosition >= 0 && mPosition < mFilterMapping.length
        && getWrappedCursor().getPosition() != mFilterMapping[mPosition]) {
      super.moveToPosition(mFilterMapping[mPosition]);
    }
  }

  @Override
  public String getString(int columnIndex) {
    sync();
    return super.getString(columnIndex);
  }

  @Override
  public int getInt(int columnIndex) {
    sync();
    return super.getInt(columnIndex);
  }

  @Override
  public long getLong(int columnIndex) {
    sync();
    return super.getLong(columnIndex);
  }

  @Override
  public short getShort(int columnIndex) {
    sync();
    return super.getShort(columnIndex);
  }

  @Override
  public double getDouble(int columnIndex) {
    sync();
    return super.getDouble(columnIndex);
  }

  @Override
  public float getFloat(int columnIndex) {
    sync();
    return super.getFloat(columnIndex);
  }

  @Override
  public byte[] getBlob(int columnIndex) {
    sync();
    return super.getBlob(columnIndex);
  }

  @Override
  public int getType(int columnIndex) {
    sync();
    return super.getType(columnIndex);
  }

  @Override
  public boolean isNull(int columnIndex) {
    sync();
    return super.isNull(columnIndex);
  }
}
