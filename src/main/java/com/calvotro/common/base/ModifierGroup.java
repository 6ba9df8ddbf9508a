/*
 * Holds a modifier group's id, name, minimum and maximum selection limits, default visibility, and
 * deleted, new and dirty edit flags, with no behavior.
 */
package com.calvotro.common.base;

@Deprecated
public class ModifierGroup {
  public ModifierGroup() {
  }

  public String id;
  public String name;
  public Integer minRequired;
  public Integer maxAllowed;
  public boolean showByDefault = true;

  public boolean isDeleted;
  public boolean isNew;
  public boolean isDirty;

  public ModifierGroup(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
