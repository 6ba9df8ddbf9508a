package com.calvotro.sdk.v3.base;

/**
 * Label keys of the standard tenders.
 */
public final class TenderConstants {

  public static final String CREDIT_CARD = "com.calvotro.tender.credit_card";
  public static final String DEBIT_CARD = "com.calvotro.tender.debit_card";

  private TenderConstants() {
  }

  /** True for the credit and debit card label keys; false for null. */
  public static boolean isCreditOrDebit(String labelKey) {
    return CREDIT_CARD.equals(labelKey) || DEBIT_CARD.equals(labelKey);
  }
}
