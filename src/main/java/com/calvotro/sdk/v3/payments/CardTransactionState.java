package com.calvotro.sdk.v3.payments;

/**
 * State of a card transaction: a pre-auth stays pending, others are closed.
 */
public enum CardTransactionState {
  PENDING,
  CLOSED
}
