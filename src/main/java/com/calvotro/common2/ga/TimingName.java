package com.calvotro.common2.ga;

/**
 * Names of the timings sent to analytics.
 */
public enum TimingName {
  /** How long an activity stayed visible. */
  ACTIVITY_VISIBLE
}
