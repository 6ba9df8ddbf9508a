// Stand-in for the engine app's analytics provider: authority com.calvotro.analytics, SQLite-backed.
package com.calvotro.engine.providers;

/** Queued analytics reports, one row each with its uuid and JSON. */
public class AnalyticsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.analytics";

  public AnalyticsProvider() {
    super(AUTHORITY);
    serve("analytics", "analytics");
  }
}
