package com.calvotro.core.api;

/**
 * Reference from an item to one of its categories.
 */
public class CategoryDescription {
  public String id;
  public String name;
  public Integer sortOrder;
}
