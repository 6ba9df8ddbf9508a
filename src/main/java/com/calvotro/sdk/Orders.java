package com.calvotro.sdk;

/**
 * Order summary requests sent to the engine.
 */
public interface Orders {
  /** Syncs the order summaries with the server. */
  void syncSummaries();

  /** Loads the order summaries. */
  void loadSummaries();

  /** Loads the order summaries matching query. */
  void loadSummaries(String query);
}
