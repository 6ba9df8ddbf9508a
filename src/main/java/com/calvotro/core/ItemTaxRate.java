package com.calvotro.core;

/**
 * Link between an item and one of its tax rates, as synced.
 */
public class ItemTaxRate {
  public String itemId;
  public String taxRateId;
}
