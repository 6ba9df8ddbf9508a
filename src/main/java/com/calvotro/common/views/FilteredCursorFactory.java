/*
 * Copies a list of row indices, in order, into the int array FilteredCursor takes. A null element
 * throws on unboxing.
 */
package com.calvotro.common.views;

import java.util.List;

/**
 * Helpers for building FilteredCursor row mappings.
 */
public final class FilteredCursorFactory {

  private FilteredCursorFactory() {
  }

  public static int[] toIntArray(List<Integer> list) {
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }
}
