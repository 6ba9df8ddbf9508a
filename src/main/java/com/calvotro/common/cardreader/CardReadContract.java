/*
 * Names the content URI and columns for card read records: CONTENT_URI is the authority URI with
 * cardread appended, and CardRead adds BaseColumns' _ID and _COUNT to uuid, time and processed.
 */
package com.calvotro.common.cardreader;

import android.net.Uri;
import android.provider.BaseColumns;

public class CardReadContract {

  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.cardread");

  public static interface CardReadColumns {
    public static final String UUID = "uuid";

    public static final String TIME = "time";

    public static final String PROCESSED = "processed";
  }

  public static final class CardRead implements BaseColumns, CardReadColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "cardread");
  }

}
