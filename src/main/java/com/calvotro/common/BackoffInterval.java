/*
 * Computes how long to wait, in milliseconds, before the next server attempt, keeping the current
 * backoff in a private SharedPreferences file under "interval" so it survives restarts. A success
 * clears it and returns the fixed 240000; each failure starts from an initial value or doubles the
 * stored one, capped at 480000.
 */
package com.calvotro.common;

import android.content.Context;
import android.content.SharedPreferences;

public class BackoffInterval {
  private static final long INITIAL_BACKOFF = 2000L;
  private static final long MAX_BACKOFF = 480000L;
  private static final long DEFAULT_INTERVAL = 240000L;
  private static final long INITIAL_SERVER_UNAVAILABLE_BACKOFF = 60000L;
  public enum  ServerResult {
    SUCCESS, FAILURE, SERVICE_UNAVAILABLE
  }

  private final SharedPreferences prefs;

  public BackoffInterval(Context context, String preferencesFile) {
    prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
  }

  private long get() {
    return prefs.getLong("interval", 0L);
  }

  private void set(long interval) {
    prefs.edit().putLong("interval", interval).apply();
  }

  public long getNext(boolean connectSuccess) {
    return getNext(connectSuccess ? ServerResult.SUCCESS : ServerResult.FAILURE);
  }

  public long getNext(ServerResult result) {
    if (result == null) {
      throw new IllegalArgumentException("null backoff mode");
    }
    if (result == ServerResult.SUCCESS) {
      set(0);
      return DEFAULT_INTERVAL;
    } else {
      long backoff = get();
      // Zero means no failure since the last success. For example, a FAILURE run gives 2000, 4000,
      // 8000 and so on up to 256000, then 480000, because 512000 is capped. A SERVICE_UNAVAILABLE
      // run gives 60000, 120000, 240000, 480000. A later SERVICE_UNAVAILABLE only doubles whatever
      // value is already stored.
      if (backoff == 0) {
        backoff = (result == ServerResult.SERVICE_UNAVAILABLE ? INITIAL_SERVER_UNAVAILABLE_BACKOFF : INITIAL_BACKOFF);
      } else {
        backoff = Math.min(MAX_BACKOFF, (2 * backoff));
      }
      set(backoff);
      return backoff;
    }
  }
}
