package com.calvotro.sdk.v1.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Receives the app notifications the engine broadcasts to this app (ACTION_APP_NOTIFICATION sent
 * to the app's package, with EXTRA_APP_EVENT and EXTRA_PAYLOAD). Register it while it should
 * listen; subclasses handle onReceive(Context, AppNotification).
 */
public abstract class AppNotificationReceiver extends BroadcastReceiver {
  public static final String ACTION_APP_NOTIFICATION = "com.calvotro.sdk.app.intent.action.APP_NOTIFICATION";
  public static final String EXTRA_APP_EVENT = "com.calvotro.sdk.app.intent.extra.APP_EVENT";
  public static final String EXTRA_PAYLOAD = "com.calvotro.sdk.app.intent.extra.PAYLOAD";

  public abstract void onReceive(Context context, AppNotification appNotification);

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ACTION_APP_NOTIFICATION.equals(intent.getAction())) {
      onReceive(context, new AppNotification(intent.getStringExtra(EXTRA_APP_EVENT),
          intent.getStringExtra(EXTRA_PAYLOAD)));
    }
  }

  /**
   * Listens on the application context, so an activity that registers it is not held. Exported:
   * the broadcasts come from the engine, so only a sender holding the engine's permission reaches it.
   */
  public void register(Context context) {
    IntentFilter filter = new IntentFilter(ACTION_APP_NOTIFICATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.getApplicationContext().registerReceiver(this, filter, ServiceConnector.ENGINE_PERMISSION, null, Context.RECEIVER_EXPORTED);
    } else {
      context.getApplicationContext().registerReceiver(this, filter, ServiceConnector.ENGINE_PERMISSION, null);
    }
  }
}
