/*
 * Keeps process-wide static order-session counters. orderCreated stamps the creation time and
 * resets the scan count. Each itemScanned call increments the count and sends an analytics event
 * named after the app package, with the entry method as action and the merchant id as label.
 */
package com.calvotro.common2.orders;

import android.content.Context;

import com.calvotro.sdk.v1.merchant.Merchant;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class OrderAnalytics {
  private static long payStarted = -1;
  private static long orderCompleted = -1;
  private static long orderCreated = -1;
  private static long itemScans = 0;

  public static void orderCreated() {
    orderCreated = System.currentTimeMillis();
    itemScans = 0;
  }

  public static void itemScanned(Context context, Merchant merchant, String entryMethod) {
    itemScans++;
    EasyTracker.getInstance(context).send(MapBuilder.createEvent(context.getPackageName() + "_ITEM_SCANNED", entryMethod, merchant.getId(), null).build());

  }

}
