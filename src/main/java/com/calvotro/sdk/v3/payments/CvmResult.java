package com.calvotro.sdk.v3.payments;

/**
 * How the cardholder was verified; names match the terminal's CVM results.
 */
public enum CvmResult {
  NO_CVM_REQUIRED,
  SIGNATURE,
  PIN,
  ONLINE_PIN,
  SIGNATURE_AND_PIN,
  CVM_FAILED,
  DEVICE
}
