/*
 * Marks stored card reads as processed through the app's content resolver, using the URI and
 * column names from CardReadContract.
 */
package com.calvotro.common.cardreader;

import android.content.ContentValues;
import android.content.Context;

import java.util.UUID;

public class CardRead {

  private final Context context;

  public CardRead(Context context) {
    this.context = context;
  }

  /**
   * Returns true only if a matching row was still unprocessed, so a second call for the same UUID
   * updates nothing and returns false.
   */
  public boolean setProcessed(UUID uuid) {
    ContentValues values = new ContentValues();
    values.put(CardReadContract.CardRead.PROCESSED, true);
    int count = context.getContentResolver().update(CardReadContract.CardRead.CONTENT_URI,
        values, "uuid=? AND processed=0", new String[] {uuid.toString()});

    return count != 0;
  }

}
