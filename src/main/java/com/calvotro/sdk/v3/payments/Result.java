package com.calvotro.sdk.v3.payments;

/**
 * Outcome of a payment.
 */
public enum Result {
  SUCCESS,
  FAIL,
  AUTH
}
