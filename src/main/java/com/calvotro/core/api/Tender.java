/*
 * A deprecated fixed set of tender kinds, derived from a merchant tender's label key and shown
 * through label().
 */
package com.calvotro.core.api;

import com.calvotro.core.api.tenders.MerchantTender;

@Deprecated
public enum Tender
{
  CASH,
  CHECK,
  CREDIT,
  EXTERNAL_CREDIT,
  PAY_WITH_SQUARE,
  LEVELUP,
  GENIUS,
  GIFTCARD,
  EXTERNAL_DEBIT,
  EXTERNAL_GIFTCARD;

  public static Tender getLegacyTender(MerchantTender tender) {
    return tender == null ? null : getLegacyTender(tender.labelKey);
  }

  public static Tender getLegacyTender(String labelKey) {
    // Only five exact keys map to specific constants; any other non-null key, including one with
    // different case, yields EXTERNAL_CREDIT, so "com.calvotro.tender.check" gives CHECK and an
    // unknown key gives EXTERNAL_CREDIT.
    return labelKey == null ? null :
        labelKey.equals("com.calvotro.tender.cash") ? CASH :
            labelKey.equals("com.calvotro.tender.credit_card") ? CREDIT :
                labelKey.equals("com.calvotro.tender.check") ? CHECK :
                    labelKey.equals("com.calvotro.tender.level_up") ? LEVELUP :
                        labelKey.equals("com.calvotro.tender.external_gift_card") ? EXTERNAL_GIFTCARD :
                            EXTERNAL_CREDIT;
  }

  /**
   * Get a label for this tender type.
   * @return the label for this tender type.
   */
  public String label() {
    String label;
    switch (this) {
      case CREDIT:
        label = "Credit";
        break;
      case CASH:
        label = "Cash";
        break;
      case CHECK:
        label = "Check";
        break;
      case PAY_WITH_SQUARE:
        label = "Pay with Square";
        break;
      case EXTERNAL_CREDIT:
        label = "External Credit";
        break;
      case LEVELUP:
        label = "LevelUp";
        break;
      case GENIUS:
        label = "Genius";
        break;
      case GIFTCARD:
        label = "Giftcard";
        break;
      case EXTERNAL_DEBIT:
        label = "External Debit";
        break;
      case EXTERNAL_GIFTCARD:
        label = "External Giftcard";
        break;
      // Every current constant has its own case, so this branch only matters if a constant is
      // added, and then it returns the constant's name.
      default:
        label = name();
        break;
    }
    return label;
  }
}
