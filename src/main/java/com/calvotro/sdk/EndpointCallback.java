package com.calvotro.sdk;

/**
 * Receives the result of Merchant.get or Merchant.post.
 */
public interface EndpointCallback {
  /** The response body. */
  void onSuccess(String result);

  /** errorCode and message from the engine, and the class name of the exception it caught. */
  void onFailure(int errorCode, String message, String exceptionClassName);
}
