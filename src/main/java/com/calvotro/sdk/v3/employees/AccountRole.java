package com.calvotro.sdk.v3.employees;

/**
 * An employee's role, from the least to the most privileged; the stored name is read back with
 * valueOf.
 */
public enum AccountRole {
  EMPLOYEE, MANAGER, ADMIN
}
