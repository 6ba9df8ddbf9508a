package com.calvotro.sdk;

/**
 * How an order gets its title: none, a generated one, or one the employee must type.
 */
public enum OrderTitle {
  NONE, AUTOMATIC, MANUAL
}
