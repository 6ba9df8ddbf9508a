/*
 * A PayIntent is made by calling Builder.intent on the received intent and then build, which
 * copies the builder's fields into the final public fields; calling build without intent first
 * leaves every field null.
 */
package com.calvotro.common2.payments;

import android.content.Intent;

import com.calvotro.sdk.v3.payments.TransactionSettings;

/**
 * What a pay request intent carries: the order, the amount, the transaction type and the
 * transaction settings. Settings come from the settings extra when present, otherwise they are
 * built from the single extras that older callers send.
 */
public class PayIntent {

  public static final String EXTRA_ORDER_ID = "clover.intent.extra.ORDER_ID";
  public static final String EXTRA_AMOUNT = "clover.intent.extra.AMOUNT";
  public static final String EXTRA_TRANSACTION_TYPE = "clover.intent.extra.TRANSACTION_TYPE";
  public static final String EXTRA_TRANSACTION_SETTINGS = "clover.intent.extra.TRANSACTION_SETTINGS";
  public static final String EXTRA_CLOVER_SHOULD_HANDLE_RECEIPTS = "clover.intent.extra.CLOVER_SHOULD_HANDLE_RECEIPTS";

  public final String action;
  public final String orderId;
  /**
   * Boxed so that an intent with no amount extra gives null, which stays distinct from an amount
   * of zero.
   */
  public final Long amount;
  public final String transactionType;
  public final TransactionSettings transactionSettings;

  private PayIntent(Builder b) {
    this.action = b.action;
    this.orderId = b.orderId;
    this.amount = b.amount;
    this.transactionType = b.transactionType;
    this.transactionSettings = b.transactionSettings;
  }

  public static class Builder {
    private String action;
    private String orderId;
    private Long amount;
    private String transactionType;
    private TransactionSettings transactionSettings;

    /** Reads everything the intent carries. */
    public Builder intent(Intent intent) {
      action = intent.getAction();
      orderId = intent.getStringExtra(EXTRA_ORDER_ID);
      // When the first order id key is missing, the second key is tried; if neither is set,
      // orderId stays null.
      if (orderId == null) {
        orderId = intent.getStringExtra("com.calvotro.intent.extra.ORDER_ID");
      }
      // hasExtra is checked first so that a missing amount becomes null instead of the 0L default;
      // an amount extra of 0 still reads as 0.
      amount = intent.hasExtra(EXTRA_AMOUNT) ? intent.getLongExtra(EXTRA_AMOUNT, 0L) : null;
      transactionType = intent.getStringExtra(EXTRA_TRANSACTION_TYPE);
      if (intent.hasExtra(EXTRA_TRANSACTION_SETTINGS)) {
        transactionSettings = intent.getParcelableExtra(EXTRA_TRANSACTION_SETTINGS);
      } else {
        // Without the settings extra, a new TransactionSettings is made, so transactionSettings is
        // not null on this path; the receipts flag is set only when its own extra is present,
        // otherwise the constructor's value stays.
        transactionSettings = new TransactionSettings();
        if (intent.hasExtra(EXTRA_CLOVER_SHOULD_HANDLE_RECEIPTS)) {
          transactionSettings.setCloverShouldHandleReceipts(
              intent.getBooleanExtra(EXTRA_CLOVER_SHOULD_HANDLE_RECEIPTS, true));
        }
      }
      // Returns the builder so build can be chained straight after.
      return this;
    }

    public PayIntent build() {
      return new PayIntent(this);
    }
  }
}
