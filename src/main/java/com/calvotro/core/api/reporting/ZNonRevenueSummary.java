package com.calvotro.core.api.reporting;

/**
 * Totals of non-revenue sales (e.g. gift card loads) in a Z report.
 */
public class ZNonRevenueSummary {
  public long count;
  public long amount;
}
