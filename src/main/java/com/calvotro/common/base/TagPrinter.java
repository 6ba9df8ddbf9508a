package com.calvotro.common.base;

/**
 * Legacy link between a tag and the order printer its items are printed on, as synced.
 */
@Deprecated
public class TagPrinter {
  public String tagId;
  public String printerId;
  public boolean isDeleted;

  public TagPrinter() {
  }
}
