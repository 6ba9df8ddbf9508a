package com.calvotro.sdk.v3.order;

/**
 * How an order is being paid; FULL pays the whole order at once.
 */
public enum PayType {
  FULL
}
