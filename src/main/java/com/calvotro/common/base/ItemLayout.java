package com.calvotro.common.base;

/**
 * Legacy placement of an item in a category (tag) grid, as synced.
 */
@Deprecated
public class ItemLayout {
  public String id;
  public String itemId;
  public String tagId;
  public Integer sortOrder;
  public boolean isDeleted;

  public ItemLayout() {
  }
}
