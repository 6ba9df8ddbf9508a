/*
 * Report container holding item sales grouped into category buckets.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import java.util.List;

public class ItemReport {
  public List<ItemSalesBucket> categories;

  public ItemReport() {

  }
}
