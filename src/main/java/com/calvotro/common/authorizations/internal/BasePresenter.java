package com.calvotro.common.authorizations.internal;

/**
 * Base interface for a presenter. This handles the initialization/deinitialization of anything
 * that binds to the view.
 */
public interface BasePresenter {

  /**
   * Initializes the presenter when the view is initialized.
   */
  void start();

  /**
   * De-initializes the presenter when the view is deinitialized.
   */
  void stop();
}
