/*
 * Accumulates one item's sales, refunds and exchanges on top of the base totals. Each add call
 * folds one line into the counters, reading quantities as thousandths of a unit when a quantity is
 * given. Modifier and discount rows live in key-sorted maps that callers fill through the accessor
 * methods and read back as list copies. Only the two-argument constructor creates those maps.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ItemWithModifierSales extends BaseSale {
  public List<ItemSalesBucket> categories;
  public List<ItemSalesBucket> deletedCategories;
  public List<ItemLabel> labels;

  public double numRefunds;
  public long refundAmount;

  public double numExchanges;
  public long exchangeAmount;

  public ItemWithModifierSales() {
  }

  public ItemWithModifierSales(String id, String name) {
    super(id, name);
    this.numRefunds = 0;
    this.refundAmount = 0;
    this.numExchanges = 0;
    this.exchangeAmount = 0;
    this.inACategory = false;
    this.internalModifiers = new TreeMap<String, ModifierSales>();
    this.internalDiscounts = new TreeMap<String, DiscountSales>();
  }

  /**
   * The quantity is in thousandths: qty 1500 at amount 200 adds 1.5 to numberSold and 300 to both
   * revenue and price, rounded half up. A null qty counts as one unit. A non-revenue line still
   * adds its price but no revenue, and it raises the non-revenue count by one whatever the
   * quantity. isRevenue must not be null, since it is unboxed.
   */
  public void addItem(final long amount, final Integer qty, final Boolean isRevenue) {
    long revenueAmount = amount;
    if (!isRevenue) {
      revenueAmount = 0;
      numNonRevenueSold += 1;
    }
    if (qty != null) {
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000L));
      BigDecimal decAmtRevenue = BigDecimal.valueOf((qty * revenueAmount)).divide(BigDecimal.valueOf(1000L)).setScale(0, BigDecimal.ROUND_HALF_UP);
      BigDecimal decAmtPrice = BigDecimal.valueOf((qty * amount)).divide(BigDecimal.valueOf(1000L)).setScale(0, BigDecimal.ROUND_HALF_UP);
      numberSold += decQty.doubleValue();
      revenueSold += decAmtRevenue.longValue();
      priceSold += decAmtPrice.longValue();
    } else {
      this.numberSold += 1;
      this.revenueSold += revenueAmount;
      this.priceSold += amount;
    }
  }

  /**
   * Uses the same thousandths scaling as addItem but has no revenue flag, so every exchange adds
   * its full amount.
   */
  public void addExchange(final long amount, final Integer qty) {
    if (qty != null) {
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000L));
      BigDecimal decAmt = BigDecimal.valueOf((qty * amount)).divide(BigDecimal.valueOf(1000L)).setScale(0, BigDecimal.ROUND_HALF_UP);
      numExchanges += decQty.doubleValue();
      exchangeAmount += decAmt.longValue();
    } else {
      this.numExchanges += 1;
      this.exchangeAmount += amount;
    }
  }

  /**
   * Non-revenue refunds still add to the refund count but add zero to the amount.
   */
  public void addRefund(long amount, final Integer qty, Boolean isRevenue) {
    if (!isRevenue) {
      amount = 0;
    }
    if (qty != null) {
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000L));
      BigDecimal decAmt = BigDecimal.valueOf((qty * amount)).divide(BigDecimal.valueOf(1000L)).setScale(0, BigDecimal.ROUND_HALF_UP);
      numRefunds += decQty.doubleValue();
      refundAmount += decAmt.longValue();
    } else {
      this.numRefunds += 1;
      this.refundAmount += amount;
    }
  }

  /**
   * Returns a fresh list in key order, so changing the list does not change the map.
   */
  public List<ModifierSales> getModifierSales() {
    return new ArrayList<ModifierSales>(internalModifiers.values());
  }

  public List<DiscountSales> getDiscountSales() {
    return new ArrayList<DiscountSales>(internalDiscounts.values());
  }

  private Map<String, ModifierSales> internalModifiers;

  private Map<String, DiscountSales> internalDiscounts;

  public Map<String, ModifierSales> internalModifiers() {
    return internalModifiers;
  }

  public Map<String, DiscountSales> internalDiscounts() {
    return internalDiscounts;
  }

  public boolean inACategory;

  public boolean returnInCategory() {
    return this.inACategory;
  }

  public void setInACategory(boolean cat) {
    this.inACategory = cat;
  }

}
