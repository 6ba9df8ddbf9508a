package com.calvotro.core;

/**
 * Base of the request bodies posted to the server (usually queued in the tasks provider and
 * written as JSON with the shared Jackson mapper). The fields are filled in by the queueing code
 * just before a request is stored; a new request leaves them at their defaults.
 */
public class CoreBaseRequest {
  /** Id of this request, used by the server to drop duplicates. */
  public String requestUuid;
  /** Client time the request was made, in ms since the epoch; null until queued. */
  public Long requestTime;
  /** Id of the employee on whose behalf the request is made. */
  public String accountId;
  /** True when the request is sent later from the task queue rather than right away. */
  public boolean async;
  /** True when the stored request body is to be encrypted. */
  public boolean encrypted;
  /** True when the merchant is in test mode; the server then treats the data as test data. */
  public boolean testing;
}
