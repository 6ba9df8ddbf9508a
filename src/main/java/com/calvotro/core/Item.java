/*
 * Mutable item record with public fields and no behavior: identity and codes, cost and price with
 * a PriceType, quantity and unit, plus category, modifier group and tax rate lists. Three
 * deprecated fields remain; taxable is a primitive boolean, so it defaults to false.
 */
package com.calvotro.core;

import com.calvotro.core.api.CategoryDescription;
import com.calvotro.core.api.modifiergroup.ModifierGroup;
import com.calvotro.core.api.taxrates.TaxRate;

import java.util.List;

public class Item {
  public String id;
  public String itemGroupId;

  public String code;

  public String name;
  public String alternateName;
  public String sku;

  public Boolean defaultTaxRates;
  public Boolean isRevenue;             // True if item generates revenue
  public Boolean hidden;

  public Long cost;             // cost price (for a merchant)
  public Long price;
  public Long modifiedTime;

  public Double quantity;
  public String unitName;
  public PriceType priceType;

  // category reference objects
  public List<CategoryDescription> categories;

  public List<ModifierGroup> modifierGroups;
  public List<TaxRate> taxRates;

  @Deprecated
  public String clientId;

  @Deprecated
  public Long count;
  @Deprecated
  public boolean taxable;
}
