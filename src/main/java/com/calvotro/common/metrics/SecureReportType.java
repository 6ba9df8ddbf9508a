package com.calvotro.common.metrics;

/**
 * Kind of a report from the secure (payment) processor, stored by name in SecureReport's "type".
 */
public enum SecureReportType {
  TAMPER,
  PIN_DISABLED
}
