package com.calvotro.core.api.pricing;

/**
 * A metered (per use) charge an app offers; amount in cents per unit of action.
 */
public class AppMetered {
  public String id;
  public String action;
  public Long amount;
}
