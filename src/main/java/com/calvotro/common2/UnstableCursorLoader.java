package com.calvotro.common2;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;

/**
 * CursorLoader for providers that live in another process (the engine) and may be gone or
 * restarting: a failed query is retried a few times after a short pause, and if it still fails the
 * loader delivers null instead of crashing the app.
 */
public class UnstableCursorLoader extends CursorLoader {

  private static final int ATTEMPTS = 5;
  private static final long RETRY_DELAY_MS = 300;

  public UnstableCursorLoader(Context context, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public Cursor loadInBackground() {
    for (int attempt = 1; ; attempt++) {
      try {
        return super.loadInBackground();
      } catch (OperationCanceledException e) {
        throw e;
      } catch (RuntimeException e) {
        if (attempt >= ATTEMPTS || isLoadInBackgroundCanceled()) {
          ALog.w(this, e, "query failed for %s", getUri());
          return null;
        }
        SystemClock.sleep(RETRY_DELAY_MS);
      }
    }
  }
}
