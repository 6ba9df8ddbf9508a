package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * Sales of one discount within an item report.
 */
public class DiscountSales extends BaseSale {
  public DiscountSales() {}

  public DiscountSales(String id, String name) {
    super(id, name);
  }
}
