package com.calvotro.register;

/**
 * Holds this app's custom permission names as string constants.
 */
public final class Manifest {
  public static final class permission {

    /** Permission required to pop the register cash drawer. */

    public static final String POP_CASH_DRAWER="clover.permission.POP_CASH_DRAWER";
  }
}
