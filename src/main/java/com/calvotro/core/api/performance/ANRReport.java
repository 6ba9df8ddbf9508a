package com.calvotro.core.api.performance;

import com.calvotro.core.api.performance.requests.ErrorSubmitRequest;

/**
 * An "application not responding" report: the merchant it happened for and the trace text.
 */
public class ANRReport extends ErrorSubmitRequest.Report {
}
