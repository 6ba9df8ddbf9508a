package com.calvotro.sdk.v1;

/**
 * The service refused the request as the caller's fault (status 400-499: bad argument, not found,
 * not permitted).
 */
public class ClientException extends ResultStatusException {
  public ClientException(ResultStatus resultStatus) {
    super(resultStatus);
  }
}
