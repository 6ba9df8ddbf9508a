package com.calvotro.core.api.happyhour;

/**
 * A merchant discount sent to the server: either an amount in cents (negative) or a whole
 * percentage.
 */
public class Discount {
  public String id;
  public String name;
  public Long amount;
  public Long percentage;
}
