package com.calvotro.core.api.pricing;

/**
 * A subscription plan an app offers; amount in cents per period.
 */
public class AppSubscription {
  public String id;
  public String name;
  public Long amount;
}
