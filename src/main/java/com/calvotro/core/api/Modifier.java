package com.calvotro.core.api;

/**
 * One choice in a modifier group; price in cents, null for no charge.
 */
public class Modifier {
  public String id;
  public String name;
  public String alternateName;
  public Long price;
}
