package com.calvotro.core.api.payments;

/**
 * How a card was used in a payment.
 */
public enum CardFunction {
  CREDIT, DEBIT, GIFT, EBT, FOOD_STAMP
}
