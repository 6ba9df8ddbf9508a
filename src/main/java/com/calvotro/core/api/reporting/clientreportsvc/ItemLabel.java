package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * A label (tag) an item carries in a report.
 */
public class ItemLabel {
  public String id;
  public String name;
}
