package com.calvotro.sdk.v3.payments;

/**
 * Card brands; names match the core card types.
 */
public enum CardType {
  VISA,
  MC,
  AMEX,
  DISCOVER,
  DINERS_CLUB,
  JCB,
  MAESTRO,
  SOLO,
  LASER,
  CHINA_UNION_PAY,
  CARTE_BLANCHE,
  UNKNOWN,
  GIFT_CARD,
  EBT
}
