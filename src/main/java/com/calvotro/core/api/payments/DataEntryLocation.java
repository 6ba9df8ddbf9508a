package com.calvotro.core.api.payments;

/**
 * Where the customer enters data such as a signature.
 */
public enum DataEntryLocation {
  ON_SCREEN, ON_PAPER, NONE
}
