package com.calvotro.core.api.payments;

/**
 * Settings for processing payments
 */
public class TransactionSettings {
  /**
   * Every setting is a boxed type, so null can mean the caller left it unset, as described for
   * disableDuplicateCheck.
   */
  public DataEntryLocation signatureEntryLocation;
  /** SignatureThresholdLimitCents in sigRequired message */
  public Long signatureThreshold;
  /** Clover tip mode */
  public TipMode tipMode;
  /** Amount that can have a tip added (in cents) */
  public Long tippableAmount;
  /** Disable cash back selection for a request */
  public Boolean disableCashBack;

  /**
   * If set to true, the remote device skips gathering a manual signature from the user.
   */
  public Boolean forcePinEntryOnSwipe;

  /**
   * Boxed like the others; null is distinct from false.
   */
  public Boolean disableRestartTransactionOnFailure;

  /**
   * Bitwise-or of the enabled card entry methods.
   */
  public Integer cardEntryMethods;

  /**
   * If set to true, duplicate transactions will be permitted. If no value is sent, then the
   * default server/device behavior will be used.
   */
  public Boolean disableDuplicateCheck;

  /** Disable manual selection of printing a receipt */
  public Boolean disableReceiptSelection;

  /** Enables Offline payments for a supported payment type */
  public Boolean allowOfflinePayment;

  /** If true, offline payments are approved without prompting the employee */
  public Boolean approveOfflinePaymentWithoutPrompt;

  /** Whether receipts are handled by Clover or by the calling service. */
  public Boolean cloverShouldHandleReceipts;
}
