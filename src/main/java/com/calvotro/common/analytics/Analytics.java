/*
 * Reports error events by turning each one into a JSON row and inserting it through a content
 * provider under the device account. The static error method lazily creates one shared instance,
 * so the Context passed on the first call is the one kept. Each call builds the message on the
 * caller's thread and then hands the insert to a single background thread. When no account is
 * found, or the insert throws a runtime error, the event is dropped after a warning in the log.
 */
package com.calvotro.common.analytics;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.calvotro.common.message.AnalyticMessage;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.util.CloverAccount;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton that is reached only through the static error method.
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();
    private final Context mContext;
    /**
     * A single-thread executor runs the inserts one at a time, in the order they were queued, and
     * keeps provider I/O off the caller's thread.
     */
    private final Executor exec = Executors.newSingleThreadExecutor();
    private static Analytics instance;

    private Analytics(Context context) {
        // Keeps the application context because this instance lives for the whole process, and
        // holding an Activity here would keep that Activity alive.
        mContext = context.getApplicationContext();
    }

    private void log(final AnalyticType type,
                     final Class<?> clazz,
                     final String method,
                     final String msg,
                     final List<String> parameters,
                     final String exceptionMessage,
                     final String stackTrace) {
        final String className = clazz.getName();
        // The message is built before the task is queued, so it captures the caller's data at the
        // moment of the call.
        final AnalyticMessage analyticMessage = new AnalyticMessage(mContext, type, className, method, msg, parameters,
                exceptionMessage, stackTrace);

        // The account is looked up once, on the caller's thread, and the queued task reuses it.
        final Account account = CloverAccount.getAccount(mContext);
        if (account == null) {
            Log.w(TAG, "unable to queue analytics: no account");
        } else {
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    ContentValues row = new ContentValues();
                    // Every row gets a freshly generated id, so the same error logged twice
                    // becomes two separate rows.
                    row.put("uuid", Ids.nextBase32Id());
                    row.put("json", analyticMessage.toJSON());
                    try {
                        mContext.getContentResolver()
                                .insert(AnalyticsContract.Analytics.contentUriWithAccount(account), row);
                    } catch (RuntimeException e) {
                        // A failed insert is logged and swallowed so that error reporting never
                        // crashes the background thread or the app.
                        Log.w(TAG, "unable to queue analytics", e);
                    }
                }
            });
        }
    }

    private void log(final AnalyticType type,
             final Class<?> clazz,
             final String method,
             final String msg,
             final List<String> parameters,
             final Throwable t) {
        // Turns the throwable into its message and full stack-trace text, and passes nulls for
        // both when there is no throwable.
        log(type, clazz, method, msg, parameters, t == null ? null : t.getMessage(), t == null ? null :
                Log.getStackTraceString(t));
    }

    public static synchronized void error(Context context,
                             Class<?> clazz,
                             String method,
                             String msg,
                             List<String> parameters,
                             Throwable t) {
        // Creation and logging happen inside this synchronized method, so concurrent first calls
        // still produce only one instance.
        if (instance == null) {
            instance = new Analytics(context);
        }
        instance.log(AnalyticType.ERROR, clazz, method, msg, parameters, t);
    }
}
