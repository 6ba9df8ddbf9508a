package com.calvotro.sdk.v3.order;

/**
 * Why a payment or pre-authorization was voided.
 */
public enum VoidReason {
  USER_CANCEL,
  REJECT_SIGNATURE
}
