package com.calvotro.core.api.performance;

import com.calvotro.core.api.performance.requests.ErrorSubmitRequest;

/**
 * A crash report: the merchant it happened for and the crash text.
 */
public class CrashReport extends ErrorSubmitRequest.Report {
}
