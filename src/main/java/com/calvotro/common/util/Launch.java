/*
 * Starts the calvotro apps and screens by package launch intent or by custom intent action, adding
 * order ids, items or a setup target as extras. Package launches go through
 * getLaunchIntentForPackage and then startActivity with NEW_TASK and NO_ANIMATION, plus CLEAR_TOP
 * when asked. Action launches build a bare Intent; a missing target is logged, not thrown, except
 * in startInventoryAddItemForResult.
 */
package com.calvotro.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v3.inventory.Item;

/**
 * @hide
 */
public class Launch {

  public static final String TAG = Launch.class.getSimpleName();

  /**
   * Private so the class holds only static helpers.
   */
  private Launch() {
  }

  /**
   * clearTop adds FLAG_ACTIVITY_CLEAR_TOP to the launch intent.
   */
  public static void startOrders(Context context, boolean clearTop) {
    startActivityFromPackage(context, "com.calvotro.orders", null, clearTop);
  }

  /**
   * Unlike the start methods, this goes through showActivityWithAction, which adds NO_ANIMATION
   * but not NEW_TASK.
   */
  public static void showOrderManage(Context context, String orderId) {
    Bundle extras = new Bundle();
    extras.putString("com.calvotro.intent.extra.ORDER_ID", orderId);
    showActivityWithAction(context, "com.calvotro.intent.action.START_ORDER_MANAGE", extras);
  }

  public static void startRegister(Context context) {
    startActivityFromPackage(context, "com.calvotro.register", null, false);
  }

  /**
   * Calls startActivityForResult directly, so ActivityNotFoundException is not caught here and a
   * result arrives with requestCode.
   */
  public static void startInventoryAddItemForResult(Activity context, int requestCode, Item item) {
    Intent intent = new Intent("com.calvotro.intent.action.ITEM_ADD_TO_INVENTORY");
    intent.putExtra("com.calvotro.intent.extra.ITEM", item);
    context.startActivityForResult(intent, requestCode);
  }

  public static void startCashDrawOptions(Context context) {
    startActivityWithAction(context, "com.calvotro.intent.action.START_CASH_DRAWER_OPTIONS", null);
  }

  public static void startBillOrderPrint(Context context, String orderId) {
    Bundle extras = new Bundle();
    extras.putString("com.calvotro.intent.extra.ORDER_ID", orderId);
    startActivityWithAction(context, "com.calvotro.intent.action.START_BILL_ORDER_PRINT", extras);
  }

  /**
   * A null or empty target leaves extras empty; setup always launches with CLEAR_TOP.
   */
  public static void startSetup(Context context, String optionalTarget) {
    Bundle extras = new Bundle();
    if (!TextUtils.isEmpty(optionalTarget)) {
      extras.putString("goto", optionalTarget);
    }

    startActivityFromPackage(context, "com.calvotro.setup", extras, true);
  }

  /**
   * Returns null when the package or its launch activity is not found, after logging an error.
   */
  private static Intent getLaunchIntentForPackage(Context context, String packageName) {
    Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
    if (i != null) {
      i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
      // Clearing the package leaves the intent's component as its target rather than limiting
      // resolution to the package.
      i.setPackage(null);
    } else {
      ALog.e(Launch.class, "getLaunchIntentForPackage return null - package or activity not found");
    }
    return i;
  }

  private static void startActivityFromPackage(Context context, String packageName, Bundle extras, boolean clearTop) {
    Intent intent = getLaunchIntentForPackage(context, packageName);
    // A null intent skips the extras; startActivity then ignores it.
    if (extras != null && intent != null) {
      intent.putExtras(extras);
    }
    startActivity(context, intent, clearTop);
  }

  private static void startActivityWithAction(Context context, String action, Bundle extras) {
    Intent intent = new Intent(action);

    if (extras != null) {
      intent.putExtras(extras);
    }

    startActivity(context, intent, false);
  }

  private static void showActivityWithAction(Context context, String action, Bundle extras) {
    Intent intent = new Intent(action);

    if (extras != null) {
      intent.putExtras(extras);
    }

    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

    startActivity(context, intent);
  }

  /**
   * A null intent returns without starting anything.
   */
  private static void startActivity(Context context, Intent intent, boolean clearTop) {
    if (intent != null) {
      // NEW_TASK lets a non-activity context start the activity; the OR keeps flags already set,
      // such as those from getLaunchIntentForPackage.
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
      if (clearTop) {
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }
      startActivity(context, intent);
    }
  }

  /**
   * ActivityNotFoundException is logged as a warning, so callers get no failure signal.
   */
  private static void startActivity(Context context, Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      ALog.w(Launch.class, ex, "Couldn't start activity");
    }
  }

}
