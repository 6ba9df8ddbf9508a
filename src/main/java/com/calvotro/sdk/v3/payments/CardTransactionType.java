package com.calvotro.sdk.v3.payments;

/**
 * Kind of card transaction; names match the core transaction types.
 */
public enum CardTransactionType {
  AUTH,
  PREAUTH
}
