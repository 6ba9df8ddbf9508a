package com.calvotro.core.api.payments;

/**
 * When and how a tip is taken for a payment.
 */
public enum TipMode {
  TIP_PROVIDED, ON_SCREEN_BEFORE_PAYMENT, ON_SCREEN_AFTER_PAYMENT, ON_PAPER, NO_TIP
}
