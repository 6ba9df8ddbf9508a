package com.calvotro.sdk.resellers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.SimpleSyncClient;
import com.calvotro.sdk.v3.resellers.BroadcastMessage;

/**
 * Client for retrieving broadcast messages, such as promotions, to be used in apps.
 */
public class BroadcastMessagesSyncClient extends SimpleSyncClient {

  public static final String AUTHORITY = "com.calvotro.broadcast_messages";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public static final String TYPE_PROMOTION = "PROMOTION";

  public static final String METHOD_GET_MESSAGE = "get_message";

  public static final String EXTRA_TYPE = "type";
  public static final String EXTRA_MESSAGE = "message";

  @Override protected String getAuthority() {
    return AUTHORITY;
  }

  public BroadcastMessagesSyncClient(Context context) {
    super(context);
  }

  /**
   * Get the BroadcastMessage object by message type
   *
   * @param context
   * @param type the type of the message to retrieve. Ex., TYPE_PROMOTION
   * @return the BroadcastMessage object, or null if the message was not found
   *
   * @see BroadcastMessagesSyncClient#TYPE_PROMOTION
   */
  public static BroadcastMessage getBroadcastMessage(Context context, String type) {
    try {
      // The type goes in the extras under EXTRA_TYPE. A missing provider or an error on the
      // provider side throws and lands in the catch below.
      Bundle extras = new Bundle();
      extras.putString(EXTRA_TYPE, type);
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, METHOD_GET_MESSAGE, null, extras);
      if (bundle != null) {
        String jsonString = bundle.getString(EXTRA_MESSAGE);
        // A missing or empty message string means not found.
        if (!TextUtils.isEmpty(jsonString)) {
          return new BroadcastMessage(jsonString);
        }
      }
    } catch (Exception e) {
      // Errors are logged and reported as null, the same as a missing message.
      ALog.e(BroadcastMessagesSyncClient.class, e, "error in getBroadcastMessage");
    }
    return null;
  }
}
