package com.calvotro.register.interfaces;

import android.database.Cursor;

import com.calvotro.sdk.v3.inventory.Item;

/**
 * Host operations the search bar calls: add a new item, pick one of several matches, or check
 * whether the add-item screen is showing.
 */
public interface SearchBarInterface {
  public interface OnLineItemSelectedListener {
    /**
     * Called with the item the user picked from the matches.
     */
    void onLineItemSelected(Item item);
  }

  /**
   * Show the add-new-item fragment with the specified name.
   * @param name Add item with a name
   */
  void showAddNewItemFragment(String name);

  /**
   * Show select dialog to select from search items.
   * @param matchingItems Filtered search items
   * @param query The query used in the filter
   * @param listener onItemSelection listener
   */
  void showSelectItemDialog(Cursor matchingItems, String query, OnLineItemSelectedListener listener);

  /**
   * Whether or not the add-new-item fragment is visible.
   *
   * @return isAddNewItemFragmentVisible
   */
  boolean isAddNewItemFragmentVisible();

}
