package com.calvotro.common.analytics;

/**
 * Kind of an analytics message queued by Analytics.
 */
public enum AnalyticType {
  ERROR
}
