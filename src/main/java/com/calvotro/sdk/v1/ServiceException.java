package com.calvotro.sdk.v1;

/**
 * The service failed to carry out the request (any failing status that is not a client error).
 */
public class ServiceException extends ResultStatusException {
  public ServiceException(ResultStatus resultStatus) {
    super(resultStatus);
  }
}
