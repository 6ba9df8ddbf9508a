/*
 * A null-safe check for null or empty strings.
 */
package com.calvotro.sdk.internal.util;

/**
 * String helpers.
 */
public final class Strings {
  private Strings() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
