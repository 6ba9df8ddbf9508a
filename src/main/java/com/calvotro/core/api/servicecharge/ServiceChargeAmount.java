package com.calvotro.core.api.servicecharge;

/**
 * Service charge carried by a payment or refund: the charge's id and the amount in cents.
 */
public class ServiceChargeAmount {
  public String id;
  public Long amount;
}
