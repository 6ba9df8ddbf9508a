package com.calvotro.core.api.servicecharge;

/**
 * The merchant's service charge: a percentage of the subtotal (percentageDecimal is the percent
 * times 10000).
 */
public class ServiceCharge {
  public String id;
  public String name;
  public Boolean enabled;
  public Long percentageDecimal;
}
