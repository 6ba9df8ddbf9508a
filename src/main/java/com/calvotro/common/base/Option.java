package com.calvotro.common.base;

/**
 * Legacy option of an attribute (e.g. "Large" for "Size"), as synced.
 */
@Deprecated
public class Option {
  public String id;
  public String name;
  public String attributeId;
  public boolean isDeleted;

  public Option() {
  }
}
