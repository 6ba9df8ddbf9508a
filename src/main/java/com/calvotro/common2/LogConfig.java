/*
 * Controls a process-wide debug flag that app notifications can switch on for a number of minutes,
 * and forwards debug reports to the crash Reporter. init must run first: it reads the app's
 * BuildConfig.DEBUG as the default, restores the flag from the "debug" preference, re-arms any
 * timed session and registers the receiver. startDebug stores an expiry in "debug_until". A
 * single-thread scheduled executor later clears both preferences and restores the default.
 */
package com.calvotro.common2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.AppNotificationReceiver;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * via app notifications, implements activating debug logging or sending a debug report.
 */
public class LogConfig {

  /**
   * One thread runs every scheduled stop, in order of due time.
   */
  private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);

  /**
   * Volatile because the scheduled stop writes it from the executor thread while other threads
   * read it.
   */
  public static volatile boolean DEBUG = false;
  /**
   * Value the flag returns to when a session ends; it is true until init replaces it.
   */
  private static volatile boolean DEFAULT_DEBUG = true;

  /**
   * initializes the debug state and registers the debug receiver.
   * @param context
   */
  public static void init(Context context) {
    Context appContext = context.getApplicationContext();

    DEFAULT_DEBUG = getDefaultDebug(appContext);
    DEBUG = isDebugPref(context, DEFAULT_DEBUG);
    // A timed session left over from an earlier process still ends at its stored time.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    if (prefs.contains("debug")) {
      // A missing or past debug_until gives a negative delay, which the executor runs at once;
      // with debug_until ten minutes ahead, the stop fires after ten minutes.
      scheduleStop(appContext, prefs.getLong("debug_until", 0) - System.currentTimeMillis());
    }

    DEBUG_RECEIVER.register(context);
  }


  /* returns true if DEBUG=true in the runtime app
   */
  private static boolean getDefaultDebug(Context context) {
    // Falls back to true when the class or field can't be read; every exception is printed and
    // swallowed.
    boolean defaultDebug = true;
    final String debugConfigClsName = context.getPackageName() + ".BuildConfig";
    try {
      Field field = Class.forName(debugConfigClsName).getField("DEBUG");
      if (field != null) {
        defaultDebug = field.getBoolean(null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return defaultDebug;
  }

  /**
   * timeout is in minutes, so 5 stores now + 300000 ms. Nothing happens while DEBUG is already
   * true, so a second start neither extends the session nor schedules another stop.
   */
  public static void startDebug(Context context, int timeout) {
    if (!DEBUG) {
      final Context appContext = context.getApplicationContext();
      PreferenceManager.getDefaultSharedPreferences(appContext).edit()
          .putLong("debug_until", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeout))
          .commit();
      setDebugPref(context, true);
      DEBUG = true;
      ALog.d(LogConfig.class, "starting debug for %sm", timeout);
      scheduleStop(appContext, TimeUnit.MINUTES.toMillis(timeout));
    }
  }

  /**
   * Restores DEFAULT_DEBUG rather than false, so in a build whose BuildConfig.DEBUG is true,
   * logging stays on.
   */
  private static void scheduleStop(final Context appContext, long delayMillis) {
    exec.schedule(new Runnable() {
      @Override
      public void run() {
        ALog.d(LogConfig.class, "stopping debug");
        removeDebugPref(appContext);
        DEBUG = DEFAULT_DEBUG;
      }
    }, delayMillis, TimeUnit.MILLISECONDS);
  }

  public static void sendDebug(Context context, String message) {
    ALog.d(LogConfig.class, "sending debug ...");
    Context appContext = context.getApplicationContext();
    // Reporting happens whatever the value of DEBUG.
    Reporter.getInstance(appContext).report(message);
  }

  /**
   * checks the preference DEBUG key. if not set, utilizes passed in default.
   * @param context, Context or Service
   * @param defaultDebug value if not set in preferences.
   * @return debug state (true or false)
   */
  private static boolean isDebugPref(Context context, boolean defaultDebug) {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("debug", defaultDebug);
  }

  private static void setDebugPref(Context context, boolean debug) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // commit writes synchronously, so the flag is stored before startDebug continues.
    prefs.edit().putBoolean("debug", debug).commit();
  }

  private static void removeDebugPref(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Both keys are removed together, so a later init finds no debug key and schedules nothing.
    prefs.edit().remove("debug").remove("debug_until").commit();
  }


  /**
   * register this to send debug information {start_debug_app, send_debug_app}
   * payload {"timeout":X}, where X is in minutes. Default 1 minute.
   */
  public static class DebugReceiver extends AppNotificationReceiver {

    @Override
    public void onReceive(Context context, AppNotification appNotification) {
      ALog.d(this, "received app notification: %s", appNotification != null ? appNotification.appEvent : null);
      if (appNotification != null) {
        try {
          if ("start_debug_app".equals(appNotification.appEvent)) {
            int timeout = 1;
            if (!TextUtils.isEmpty(appNotification.payload)) {
              try {
                JSONObject payload = new JSONObject(appNotification.payload);
                if (payload.has("timeout")) {
                  timeout = payload.getInt("timeout");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            startDebug(context, timeout);

          } else if ("send_debug_app".equals(appNotification.appEvent)) {
            // Uses the payload's message field when present, and otherwise this fixed text.
            String message = "debug report";
            if (!TextUtils.isEmpty(appNotification.payload)) {
              try {
                JSONObject payload = new JSONObject(appNotification.payload);
                if (payload.has("message")) {
                  message = payload.getString("message");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            sendDebug(context, message);
          }
        } catch (Throwable t) {
          ALog.e(this, t, "unhandled error processing app notification");
        }
      }
    }
  }

  /**
   * One shared instance, registered by init.
   */
  private static final AppNotificationReceiver DEBUG_RECEIVER = new DebugReceiver();


}
