package com.calvotro.common.base;

/**
 * Legacy link between an option and an item that has it, as synced.
 */
@Deprecated
public class OptionItem {
  public String optionId;
  public String itemId;
  public boolean isDeleted;

  public OptionItem() {
  }
}
