package com.calvotro.sdk.v3;

/**
 * A record that can check its fields against its constraints.
 */
public interface Validator {
  void validate();
}
