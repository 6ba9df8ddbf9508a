package com.calvotro.common.paymentprophylactic;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class PaymentProphylactic {
  static String TAG = PaymentProphylactic.class.getSimpleName();
  /**
   * One hour in milliseconds, 3,600,000.
   */
  static long TIMEOUT = TimeUnit.HOURS.toMillis(1);

  private final Uri uri;
  private final Context context;

  public PaymentProphylactic(Context context, String transactionAuthority) {
    this.context = context;
    uri = Uri.withAppendedPath(Uri.parse("content://"+transactionAuthority), "payments");
  }
}
