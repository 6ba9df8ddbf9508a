// Stand-in for the engine app's cash log provider: authority com.calvotro.cash, SQLite-backed.
package com.calvotro.engine.providers;

/** The cash log: one row per cash event (type, timestamp, amount_change, total, employee_id, note). */
public class CashProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.cash";

  public CashProvider() {
    super(AUTHORITY);
    serve("cash_events", "cash_events");
  }
}
