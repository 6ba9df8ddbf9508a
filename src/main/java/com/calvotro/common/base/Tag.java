package com.calvotro.common.base;

/**
 * Legacy tag (label or category) that items carry, as synced.
 */
@Deprecated
public class Tag {
  public String id;
  public String name;
  public boolean showInReporting;
  public boolean isDeleted;

  public Tag() {
  }
}
