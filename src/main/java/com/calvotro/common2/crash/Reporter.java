package com.calvotro.common2.crash;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.analytics.Analytics;

/**
 * Crash and debug reporting for the process. While registered, an uncaught exception is queued as
 * an error report (through Analytics) before the previous handler runs; report() queues a debug
 * report with a message on request.
 */
public class Reporter {

  private static Reporter sInstance;

  private final Context mContext;
  private Thread.UncaughtExceptionHandler mPreviousHandler;
  private boolean mRegistered;

  private final Thread.UncaughtExceptionHandler mHandler = new Thread.UncaughtExceptionHandler() {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      try {
        Analytics.error(mContext, Reporter.class, "uncaughtException",
            "uncaught exception in thread " + thread.getName(), null, ex);
      } catch (Throwable t) {
        // reporting must never hide the crash itself
      }
      if (mPreviousHandler != null) {
        mPreviousHandler.uncaughtException(thread, ex);
      }
    }
  };

  private Reporter(Context context) {
    mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public static synchronized Reporter getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new Reporter(context);
    }
    return sInstance;
  }

  public synchronized void register() {
    if (!mRegistered) {
      mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(mHandler);
      mRegistered = true;
    }
  }

  public synchronized void unregister() {
    if (mRegistered) {
      // Only puts the previous handler back if nobody replaced ours meanwhile.
      if (Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
        Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
      }
      mPreviousHandler = null;
      mRegistered = false;
    }
  }

  /** Queues a debug report carrying the message. */
  public void report(String message) {
    ALog.i(this, "debug report: %s", message);
    Analytics.error(mContext, Reporter.class, "report", message, null, null);
  }
}
