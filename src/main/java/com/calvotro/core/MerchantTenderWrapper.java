package com.calvotro.core;

import com.calvotro.core.api.tenders.MerchantTender;

/**
 * Wraps a {@link MerchantTender}.
 * 
 */
public class MerchantTenderWrapper {

  private MerchantTender mMerchantTender = null;

  /**
   * A null tender is accepted here, but isLabelKey() will then throw.
   */
  public MerchantTenderWrapper(MerchantTender mt) {
    mMerchantTender = mt;
  }

  public MerchantTender getMerchantTender() {
    return mMerchantTender;
  }

  /**
   * Checks whether the wrapped tender has the given label key.
   * 
   * @param labelKey label key to compare
   * @return true if it equals the tender's label key
   */
  public boolean isLabelKey(String labelKey) {
    // labelKey must be non-null or this throws NullPointerException. A tender with a null label
    // key always gives false.
    return labelKey.equals(mMerchantTender.labelKey);
  }

  public String getLabel() {
    return mMerchantTender.label;
  }

  /** True for the system credit card tender. */
  public boolean isSystemCreditCard() {
    return isLabelKey(MerchantTender.CREDIT_CARD);
  }

}
