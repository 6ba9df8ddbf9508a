package com.calvotro.sdk.api;

/**
 * A discount the merchant defined by hand, as listed in the merchant's "customDiscounts"
 * property: a fixed amount in cents or a percentage.
 */
public class CustomDiscount {
  public String id;
  public String name;
  public Long amount;
  public Long percentage;
}
