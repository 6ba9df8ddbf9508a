/*
 * Holds the running sales totals shared by per-item report rows; the two-argument constructor
 * names the row and starts every counter at zero.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

public class BaseSale {
  public String id;
  public String name;
  public double numberSold;
  public long revenueSold;
  public double numNonRevenueSold;
  public double priceSold;

  public BaseSale() {}

  public BaseSale(String id, String name) {
    this.id = id;
    this.name = name;
    this.numberSold = 0;
    this.revenueSold = 0;
    this.numNonRevenueSold = 0;
    this.priceSold = 0;
  }
}
