package com.calvotro.core.api.performance.requests;

import com.calvotro.core.CoreBaseRequest;

/**
 * Request carrying one error report (crash or ANR) to the server.
 */
public class ErrorSubmitRequest extends CoreBaseRequest {
  public Report report;

  /** Fields shared by every error report. */
  public static class Report {
    public String merchantId;
    public String merchantName;
    public String body;
  }
}
