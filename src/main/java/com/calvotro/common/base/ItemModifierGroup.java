package com.calvotro.common.base;

/**
 * Legacy link between an item and one of its modifier groups, as synced.
 */
@Deprecated
public class ItemModifierGroup {
  public String itemId;
  public String modifierGroupId;
  public Integer sortOrder;
  public boolean isDeleted;

  public ItemModifierGroup() {
  }
}
