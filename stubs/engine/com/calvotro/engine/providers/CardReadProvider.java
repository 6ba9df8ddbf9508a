// Stand-in for the engine app's card read provider: authority com.calvotro.cardread, SQLite-backed.
package com.calvotro.engine.providers;

/** Card reads seen by the device (uuid, time), marked processed once an app has handled one. */
public class CardReadProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.cardread";

  public CardReadProvider() {
    super(AUTHORITY);
    serve("cardread", "cardread");
  }
}
