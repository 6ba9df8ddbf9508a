package com.calvotro.common2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the installed apps that take payments as external tenders.
 */
public final class ExternalPaymentIntentUtils {

  /** Action an app answers to take a store-credit (external tender) payment. */
  public static final String ACTION_STORE_CREDIT = "clover.intent.action.STORE_CREDIT_TENDER";

  private ExternalPaymentIntentUtils() {
  }

  /** The activities that handle store-credit payments; their package names are tender label keys. */
  public static List<ResolveInfo> getAllStoreCreditIntentPackages(Context context) {
    return context.getPackageManager().queryIntentActivities(new Intent(ACTION_STORE_CREDIT), 0);
  }
}
