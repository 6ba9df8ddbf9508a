package com.calvotro.common.base;

/**
 * Legacy attribute of an item group (e.g. "Size"), whose options tell its variants apart.
 */
@Deprecated
public class Attribute {
  public String id;
  public String name;
  public String itemGroupId;
  public boolean isDeleted;

  public Attribute() {
  }
}
