package com.calvotro.core.api.reporting.clientreportsvc;

import java.util.List;

/**
 * Sales of the items of one category.
 */
public class ItemSalesBucket extends BaseSale {
  public List<ItemWithModifierSales> items;
}
