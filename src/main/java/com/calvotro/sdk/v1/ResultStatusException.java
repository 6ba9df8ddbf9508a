package com.calvotro.sdk.v1;

/**
 * A service call that returned a failing {@link ResultStatus}; the status travels with it.
 */
public class ResultStatusException extends Exception {
  private final ResultStatus resultStatus;

  public ResultStatusException(ResultStatus resultStatus) {
    super(resultStatus != null ? resultStatus.toString() : null);
    this.resultStatus = resultStatus;
  }

  public ResultStatus getResultStatus() {
    return resultStatus;
  }
}
