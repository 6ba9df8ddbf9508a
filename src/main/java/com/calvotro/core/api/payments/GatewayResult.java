/*
 * Lists the five outcomes a gateway call can report.
 */
package com.calvotro.core.api.payments;

public enum GatewayResult {
  APPROVED,
  DECLINED,
  FAILED,
  ERROR,
  REFERRAL
}
