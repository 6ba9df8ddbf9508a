/*
 * Report container listing per-item sales rows, each with its labels.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import java.util.List;

public class ItemWithLabelReport {
  public List<ItemWithModifierSales> items;

  public ItemWithLabelReport() {

  }
}
