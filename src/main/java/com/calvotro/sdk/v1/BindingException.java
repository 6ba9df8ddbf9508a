package com.calvotro.sdk.v1;

/**
 * The connector could not reach its service: the bind failed, timed out or was lost.
 */
public class BindingException extends Exception {
  public BindingException(String message) {
    super(message);
  }
}
