package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * Sales of one modifier within an item report.
 */
public class ModifierSales extends BaseSale {
  public ModifierSales() {}

  public ModifierSales(String id, String name) {
    super(id, name);
  }
}
