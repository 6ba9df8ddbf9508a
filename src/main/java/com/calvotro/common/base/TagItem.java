package com.calvotro.common.base;

/**
 * Legacy link between a tag and an item, as synced.
 */
@Deprecated
public class TagItem {
  public String tagId;
  public String itemId;
  public boolean isDeleted;

  public TagItem() {
  }
}
