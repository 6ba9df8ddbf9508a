package com.calvotro.common2.payments;

import com.calvotro.common2.R;

/**
 * Why a payment or credit did not go through, as printed on its decline receipt.
 */
public enum DeclineReason {
  CANCEL(R.string.decline_reason_cancel),
  DECLINE(R.string.decline_reason_decline),
  REFERRAL(R.string.decline_reason_referral),
  VOID(R.string.decline_reason_void),
  VOIDING(R.string.decline_reason_voiding);

  private final int messageId;

  DeclineReason(int messageId) {
    this.messageId = messageId;
  }

  /** String resource of the text printed for this reason. */
  public int getMessageId() {
    return messageId;
  }
}
