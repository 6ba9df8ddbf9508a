package com.calvotro.common2.payments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;

/**
 * Asks the payment service off the main thread whether offline payments are available on this
 * device, allowed for the merchant, and taken for all payments. The result is null when the
 * service cannot be asked.
 */
public class GetOfflinePaymentsStateTask extends AsyncTask<Void, Void, GetOfflinePaymentsStateTask.OfflinePaymentsState> {

  public static final Uri OFFLINE_PAYMENTS_URI = Uri.parse("content://com.calvotro.payments.offline");
  public static final String METHOD_GET_STATE = "getOfflinePaymentsState";

  public static class OfflinePaymentsState {
    public final boolean available;
    public final boolean allowed;
    public final boolean all;

    public OfflinePaymentsState(boolean available, boolean allowed, boolean all) {
      this.available = available;
      this.allowed = allowed;
      this.all = all;
    }
  }

  private final Context mContext;

  public GetOfflinePaymentsStateTask(Context context) {
    mContext = context.getApplicationContext();
  }

  @Override
  protected OfflinePaymentsState doInBackground(Void... params) {
    try {
      Bundle b = mContext.getContentResolver().call(OFFLINE_PAYMENTS_URI, METHOD_GET_STATE, null, null);
      if (b == null) {
        return null;
      }
      return new OfflinePaymentsState(b.getBoolean("available"), b.getBoolean("allowed"), b.getBoolean("all"));
    } catch (Exception e) {
      ALog.w(this, e, "offline payments state not available");
      return null;
    }
  }
}
