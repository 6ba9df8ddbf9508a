/*
 * Price kinds with display labels and an int decoder.
 */
package com.calvotro.core;

public enum PriceType {
  FIXED, VARIABLE, PER_UNIT;

  public String label() {
    switch (this) {
      case FIXED: return "Fixed";
      case VARIABLE: return "Variable";
      case PER_UNIT: return "Per Unit";
      default: return name();
    }
  }
  /**
   * 0, 1 and 2 map to FIXED, VARIABLE and PER_UNIT, matching declaration order; any other int
   * returns null.
   */
  public static PriceType fromInteger(int x) {
    switch(x) {
      case 0:
        return FIXED;
      case 1:
        return VARIABLE;
      case 2:
        return PER_UNIT;
    }
    return null;
  }
}
