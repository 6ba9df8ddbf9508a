package com.calvotro.core.api.reporting;

/**
 * Count and amounts of a group of payments.
 */
public class PaymentSummaryReport extends BaseSummaryReport {
}
