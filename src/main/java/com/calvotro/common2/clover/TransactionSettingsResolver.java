/*
 * Copies tip, signature and cash-back settings from a Clover object, and keeps a
 * TransactionSettings for the receipt decision. Defaults stay in place when either argument is
 * null.
 */
package com.calvotro.common2.clover;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v3.payments.TransactionSettings;

public class TransactionSettingsResolver {

  private long cloverSignatureThreshold;
  /**
   * With a null Clover these two stay true while the others stay false or 0.
   */
  private boolean cloverCashBackDisabled = true;
  private boolean cloverTipOnScreen = true;
  private boolean cloverTipsEnabled;
  private boolean cloverOnPaperTipSignatures;
  private TransactionSettings transactionSettings;

  public TransactionSettingsResolver(Clover clover, TransactionSettings transactionSettings) {
    applySettings(clover, transactionSettings);
  }

  /**
   * Can be called again after construction; a null argument leaves the values from the earlier
   * call in place.
   */
  public void applySettings(Clover clover, TransactionSettings transactionSettings) {
    if (clover != null) {
      cloverTipsEnabled = Boolean.TRUE.equals(clover.isTipsEnabled());
      cloverSignatureThreshold = clover.getSignatureThreshold() != null ? clover.getSignatureThreshold() : 0L;
      cloverOnPaperTipSignatures = Boolean.TRUE.equals(clover.isOnPaperTipSignatures());
      // Only an explicit FALSE disables cash back: a null flag gives false here, so cash back is
      // treated as not disabled.
      cloverCashBackDisabled = Boolean.FALSE.equals(clover.isCashBackEnabled());
      cloverTipOnScreen = clover.isAskForTipsOnDevice();
    } else {
      ALog.e(this, "Clover object passed to constructor was null.  Default values will be used.");
    }
    if (transactionSettings != null) {
      this.transactionSettings = transactionSettings;
    } else {
      ALog.i(this, "TransactionSettings object passed to constructor was null.");
    }
  }

  public boolean shouldCloverHandleReceipts() {
    // The ternary binds after the &&, so this returns true unless settings exist and carry a
    // non-null value, in which case that value is returned as is.
    return transactionSettings != null && transactionSettings.isNotNullCloverShouldHandleReceipts() ? transactionSettings.getCloverShouldHandleReceipts() : true;
  }

}
