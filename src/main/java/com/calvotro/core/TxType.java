package com.calvotro.core;

/**
 * Kind of card transaction a payment or credit record came from.
 */
public enum TxType {
  PAYMENT, AUTH, PREAUTH, CREDIT
}
