/*
 * Request for the analytics endpoint, carrying six flat descriptive strings set by the factory
 * plus an optional list of per-event records.
 */
package com.calvotro.core.api.performance.requests;

import com.calvotro.core.CoreBaseRequest;

import java.util.List;

public class AnalyticsRequest extends CoreBaseRequest {

  public static final String ENDPOINT = "/v2/internal/analytics";

  public List<AnalyticInfo> analytics;

  public String packageName;
  public String type;
  public String className;
  public String methodName;
  public String exceptionMessage;
  public String message;

  /**
   * Copies the six arguments onto the request; the analytics list stays null and is left for
   * callers to set.
   */
  public static AnalyticsRequest newInstance(
      final String packageName,
      final String type,
      final String className,
      final String methodName,
      final String exceptionMessage,
      final String message) {
    final AnalyticsRequest analyticsRequest = new AnalyticsRequest();
    analyticsRequest.packageName = packageName;
    analyticsRequest.type = type;
    analyticsRequest.className = className;
    analyticsRequest.methodName = methodName;
    analyticsRequest.exceptionMessage = exceptionMessage;
    analyticsRequest.message = message;

    return analyticsRequest;
  }

  /**
   * One event entry; eventTime and appVersionCode are boxed, so unset values are null rather than
   * zero.
   */
  public static class AnalyticInfo {

    /**
     * Defaults to 2 for every new record unless overwritten.
     */
    public Integer versionNumber = 2;
    public Long appVersionCode;
    public String serialNumber;
    public String type;
    public String packageName;
    public String className;
    public String methodName;
    public String message;
    public List<String> messageParameters;
    public String requestUuid;
    public Long eventTime;

    public String fullStackTrace;

    @Deprecated
    public String exceptionMessage;
  }
}
