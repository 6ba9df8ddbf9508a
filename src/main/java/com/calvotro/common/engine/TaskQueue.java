/*
 * Queues work by inserting task rows into a content provider for the current device account, then
 * starts a service by intent action to process them. One shared instance offers synchronous and
 * asynchronous forms of inserting a task and of toggling the deferred flag on matching rows. The
 * async forms run one at a time on a single named worker thread, and each one starts the service
 * only when no other async job is waiting.
 */
package com.calvotro.common.engine;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.sdk.util.CloverAccount;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue {
    public static final String AUTHORITY = "com.calvotro.requests";

    /**
     * Every insert and update goes to this URI, with the account's name and type appended as query
     * parameters.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tasks");

    public static final String ACCOUNT_NAME_PARAM = "account_name";
    public static final String ACCOUNT_TYPE_PARAM = "account_type";
    public static final String AUTH_TOKEN_PARAM = "token";

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls share one
     * object.
     */
    public static TaskQueue getInstance() {
        synchronized (TaskQueue.class) {
            if (instance == null) {
                instance = new TaskQueue();
            }
            return instance;
        }
    }

    /**
     * One core thread, one maximum thread and an unbounded queue, so async jobs run strictly in
     * submission order and never in parallel.
     */
    private static final ExecutorService sExecutorService = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new NamingThreadFactory("EngineTaskQueueClient"));

    private static TaskQueue instance = null;

    private TaskQueue() {

    }

    /**
     * Runs on the caller's thread. The service is started only when the provider returned a row
     * URI, and false means nothing was started.
     */
    public boolean insert(Context context, Task task) {
        boolean success = insertImpl(context, task);
        if (success) {
            startQueueService(context);
            return true;
        }
        return false;
    }
    
    public void insertAsync(final Context context, final Task task) {
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // A failure is logged with the task's uri and rethrown, which ends this job before
                // the service start below.
                try {
                    insertImpl(context, task);
                } catch (Exception e) {
                    ALog.e(this, e, "failed for uri: %s", task.uri);
                    throw e;
                }
                
                // Only start the service once no further tasks are waiting in the queue
                if (sExecutorService instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor ex = (ThreadPoolExecutor)sExecutorService;
                    BlockingQueue<Runnable> q = ex.getQueue();
                    // getQueue holds only waiting jobs, not the running one. Example: three
                    // inserts submitted together see 2, 1 and 0 waiting, so only the third starts
                    // the service.
                    int queueSize = (q != null) ? q.size() : 0;
                    if (queueSize > 0) {
                        return;
                    }
                }
                startQueueService(context);
            }
        });
    }

    /**
     * Builds the row from the task for the current account and reports success as a non-null URI
     * from the provider's insert.
     */
    private boolean insertImpl(Context context, Task task) {
        Account account = CloverAccount.getAccount(context);

        ContentValues cv = task.toValues(context, account);

        Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(ACCOUNT_NAME_PARAM, account.name)
                .appendQueryParameter(ACCOUNT_TYPE_PARAM, account.type).build();
        Uri result = context.getContentResolver().insert(uri, cv);
        return result != null;
    }

    /**
     * The intent names only an action, so it reaches whichever service resolves to that action.
     */
    private void startQueueService(final Context context) {
        Intent i = new Intent("com.calvotro.intent.action.SCHEDULED_TASK");
        context.startService(i);
    }

    /**
     * Sets deferred to 1 or 0 on every row whose obj_type and obj_key match, passed as bound
     * arguments. The count of updated rows is ignored, so zero matches goes unnoticed.
     */
    private void setDeferredImpl(final Context context, final int objType, final String objKey, final boolean deferred) {
        Account account = CloverAccount.getAccount(context);
        Uri uri = CONTENT_URI.buildUpon().appendQueryParameter(ACCOUNT_NAME_PARAM, account.name)
                .appendQueryParameter(ACCOUNT_TYPE_PARAM, account.type).build();
        ContentValues cv = new ContentValues();
        cv.put("deferred", deferred ? 1 : 0);
        context.getContentResolver().update(uri, cv, "obj_type=? AND obj_key=?", new String[] { Integer.toString(objType), objKey });
    }
    /**
     * Starts the service even when no row matched.
     */
    public void setDeferred(final Context context, final int objType, final String objKey, final boolean deferred) {
        setDeferredImpl(context, objType, objKey, deferred);
        startQueueService(context);
    }

    /**
     * Uses the same ordering and coalescing as insertAsync. Failures are logged with type and key
     * and rethrown, and the service starts only when no job is waiting.
     */
    public void setDeferredAsync(final Context context, final int objType,
            final String objKey, final boolean deferred) {
        sExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    setDeferredImpl(context, objType, objKey, deferred);
                } catch (Exception e) {
                    ALog.e(this, e, "failed for type: %d, key: %s", objType, objKey);
                    throw e;
                }

                if (sExecutorService instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor tpe = (ThreadPoolExecutor) sExecutorService;
                    BlockingQueue<Runnable> q = tpe.getQueue();
                    int queueSize = (q != null) ? q.size() : 0;
                    if (queueSize > 0) {
                        return;
                    }
                }
                startQueueService(context);
            }
        });
    }
}
