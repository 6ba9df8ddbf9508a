package com.calvotro.sdk;

/**
 * An employee of the merchant as the engine's merchant service reports it.
 */
public interface Employee {

  /** The employee's role; the stored name is read back with valueOf. */
  enum Role {EMPLOYEE, MANAGER, ADMIN}

  String getId();

  String getNickname();

  String getName();

  Role getRole();

  boolean isActive();

  /** The nickname, or the name when there is no nickname. */
  String getDisplayName();

  boolean isPinSet();

  long getModifiedTime();

  String getEmail();

  String getUnhashedPin();
}
