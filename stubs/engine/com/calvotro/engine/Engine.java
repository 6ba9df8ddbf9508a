// Stand-in for the engine app's storage: the one SQLite database behind all stand-in providers.
package com.calvotro.engine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Static access to the stand-in engine's database, so providers, services and tests read and
 * write the same rows. reset() starts from a fresh database holding the sample data.
 */
public final class Engine {
  /** Package name the engine stand-in's providers and services run under. */
  public static final String PACKAGE = "com.calvotro.engine";

  private static EngineDatabase sHelper;

  private Engine() {
  }

  /** Closes any earlier database and opens a fresh in-memory one with the sample data. */
  public static synchronized void reset(Context context) {
    if (sHelper != null) {
      sHelper.close();
    }
    sHelper = new EngineDatabase(context.getApplicationContext());
    sHelper.getWritableDatabase();
  }

  /** The database; install() (or reset()) must have run first. */
  public static synchronized SQLiteDatabase db() {
    if (sHelper == null) {
      throw new IllegalStateException("engine stand-in not installed");
    }
    return sHelper.getWritableDatabase();
  }
}
