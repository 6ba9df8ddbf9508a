/*
 * Describes one payment tender a merchant accepts, with its display and behaviour flags. It
 * classifies the tender by comparing labelKey with the identifier constants below. The match is
 * exact and case-sensitive, and every is... method returns false when labelKey is null.
 */
package com.calvotro.core.api.tenders;

import java.io.Serializable;

public class MerchantTender implements Serializable {

  private static final long serialVersionUID = -9215497370514036187L;

  /**
   * Only CREDIT_CARD, DEBIT_CARD, EBT, GIFT_CARD and ALIPAY are checked by methods here; the other
   * identifiers are just named values for labelKey.
   */
  public static final String EXTERNAL_PAYMENT = "com.calvotro.tender.external_payment";
  public static final String CASH = "com.calvotro.tender.cash";
  public static final String CHECK = "com.calvotro.tender.check";
  public static final String CREDIT_CARD = "com.calvotro.tender.credit_card";
  public static final String DEBIT_CARD = "com.calvotro.tender.debit_card";
  public static final String LEVEL_UP = "com.calvotro.tender.level_up";
  public static final String EXTERNAL_GIFT_CARD = "com.calvotro.tender.external_gift_card";
  public static final String EXTERNAL_PIN_DEBIT = "com.calvotro.tender.external_pin_debit";
  public static final String ALIPAY = "com.calvotro.alipay";
  public static final String EBT = "com.calvotro.ebt";
  public static final String GIFT_CARD = "com.calvotro.giftcard";

  public String id;
  public boolean editable;
  public String labelKey;
  public String label;
  public boolean opensCashDrawer;
  public boolean enabled;
  public boolean visible;
  public String instruction;

  public MerchantTender() {
  }

  /**
   * The uuid argument is stored in id.
   */
  public MerchantTender(String uuid, boolean editable, String labelKey, String label, boolean opensCashDrawer, boolean enabled, boolean visible, String instruction) {
    this.id = uuid;
    this.editable = editable;
    this.labelKey = labelKey;
    this.label = label;
    this.opensCashDrawer = opensCashDrawer;
    this.enabled = enabled;
    this.visible = visible;
    this.instruction = instruction;
  }

  /**
   * A card tender matches either the credit or the debit identifier, so both kinds are handled the
   * same by callers of this check.
   */
  public boolean isCreditOrDebit() {
    return labelKey != null && (labelKey.equals(CREDIT_CARD) || labelKey.equals(DEBIT_CARD));
  }

  public boolean isEbt() {
    return labelKey != null && labelKey.equals(EBT);
  }

  public boolean isGiftCard() {
    return labelKey != null && labelKey.equals(GIFT_CARD);
  }

  /**
   * True for Alipay, credit and debit tenders; EBT, gift card, cash and every other labelKey give
   * false.
   */
  public boolean isSupportsTipOnTenderSelect() {
    return isAlipay() || isCreditOrDebit();
  }

  public boolean isAlipay() {
    return labelKey != null && labelKey.equals(ALIPAY);
  }
}
