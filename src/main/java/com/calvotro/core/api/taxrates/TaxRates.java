package com.calvotro.core.api.taxrates;

/**
 * Holder for shared tax-rate constants. It has no instance state.
 */
public class TaxRates {

  /**
   * Constant representing that no tax should be applied on a line item
   */
  public static String NO_TAX_APPLIED = "NO_TAX_APPLIED";

}
