package com.calvotro.common.base;

/**
 * Legacy inventory modifier (an option added to an item, e.g. "Extra cheese"), as synced.
 */
@Deprecated
public class Modifier {
  public String id;
  public String name;
  public String alternateName;
  public Long price;
  public String modifierGroupId;
  public boolean isDeleted;

  public Modifier() {
  }
}
