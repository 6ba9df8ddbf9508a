package com.calvotro.common.base;

/**
 * Legacy item group: items that are variants of one product (e.g. sizes), as synced.
 */
@Deprecated
public class ItemGroup {
  public String id;
  public String name;
  public boolean isDeleted;

  public ItemGroup() {
  }
}
