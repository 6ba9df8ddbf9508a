/*
 * Turns every row of a modifier group cursor into a ModifierGroup through a shared inventory
 * adapter, returning an empty list for a null or empty cursor.
 */
package com.calvotro.register.fragments.orders;

import android.database.Cursor;

import com.calvotro.common2.InventoryHelper;
import com.calvotro.sdk.v3.inventory.ModifierGroup;

import java.util.ArrayList;
import java.util.List;

public class ModifierGroupCreator {

  private static final String TAG = ModifierGroupCreator.class.getSimpleName();

  // The adapter is created without a Context
  private final InventoryHelper.ModifierGroupAdapter mModifierGroupAdapter = new InventoryHelper.ModifierGroupAdapter(null, false);

  /**
   * Consumes the cursor: it is closed after all rows are read, so callers cannot reuse it. Any
   * adapter failure is rethrown unchecked and ends the read.
   */
  public List<ModifierGroup> fromCursor(Cursor cursor) {
    List<ModifierGroup> modifierGroupList = new ArrayList<>();
    if (cursor != null) {
      if(cursor.moveToFirst()) {
        do {
          try {
            modifierGroupList.add(mModifierGroupAdapter.getObjectFromCursor(cursor));
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return modifierGroupList;
  }

}
