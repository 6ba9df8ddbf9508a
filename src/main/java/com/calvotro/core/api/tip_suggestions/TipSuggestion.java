package com.calvotro.core.api.tip_suggestions;

/**
 * One tip choice offered to customers: a name and a whole percentage.
 */
public class TipSuggestion {
  public String id;
  public String name;
  public Long percentage;
  public Boolean isEnabled;
}
