/*
 * Plain employee record with identity, contact and PIN fields plus a role.
 */
package com.calvotro.common.message;

public class Employee {

  public enum Role {
    ADMIN, EMPLOYEE, MANAGER;
  }

  public String id;
  public String name;
  public String nickname;
  public String pin;
  public String unhashedPin;
  public String email;
  public Boolean isOwner;

  /**
   * Marked deprecated; roleId carries the role as a string instead.
   */
  @Deprecated
  public Role role;
  public String roleId;
}
