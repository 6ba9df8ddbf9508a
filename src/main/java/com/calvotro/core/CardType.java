package com.calvotro.core;

/**
 * Constant names are compared as strings in AVSResult, so renaming one changes which AVS mapping
 * that card gets.
 */
public enum CardType {

  /**
   * Indicates Visa card
   */
  VISA,
  /**
   * Indicates MasterCard
   */
  MC,
  /**
   * Indicates American Express card
   */
  AMEX,
  /**
   * Indicates Discover card
   */
  DISCOVER,
  /**
   * Indicates DINERS card
   */
  DINERS_CLUB,
  /**
   * Indicates JCB card
   */
  JCB,
  /**
   * Indicates MAESTRO
   */
  MAESTRO,
  /**
   * Solo card
   */
  SOLO,
  /**
   * Laser card
   */
  LASER,

  /**
   * China Union Pay cards
   */
  CHINA_UNION_PAY,
  /**
   * Carte Blanche
   */
  CARTE_BLANCHE,
  /**
   * Unknown card
   */
  UNKNOWN,

  /**
   * Gift Card
   */
  GIFT_CARD,
  
  /**
   * Government benefit card
   */
  EBT
}
