/*
 * Two paths write rows. queue() and addPostAsync() fill in a CoreBaseRequest, serialize it with
 * Json.mapper and insert it on a single background thread. addBlocking() instead inserts data that
 * is already serialized, on the caller's thread. Both paths stamp rows with the caller's package
 * and version, the active employee id and a request id, reading from the employees and
 * local-properties providers for the given account. Because the executor has one thread, queued
 * inserts run one at a time in submission order, and the service start is deferred until its queue
 * is empty.
 */
package com.calvotro.common.merchant;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.util.CloverAccount;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stores outgoing requests as rows in the tasks content provider. It then starts the
 * SCHEDULED_TASK service in com.calvotro.engine, which is sent the intent to process them.
 */
public class TaskQueueHelper {
    /**
     * Columns of a task row. insertTaskQueue writes most of them, plus request_time, request_id,
     * account_id, encrypt and requestor.
     */
    public final static String[] PROJECTION = new String[] {
        "_id",
        "modified_time",
        "parent",
        "state",
        "method",
        "post_data",
        "uri",
        "num_tries",
        "obj_type",
        "obj_key",
        "obj_extra"
    };

    /**
     * Single aggregate column, for counting matching rows instead of reading them.
     */
    public final static String[] COUNT_PROJECTION = new String[] {
            "count (*) as count"
    };
    /**
     * Base tasks URI. insertTaskQueue adds account_name and account_type query parameters to it
     * before inserting.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://com.calvotro.requests/tasks");

    /**
     * Stored by name in the method column, so renaming a constant changes the value written.
     */
    public enum Method {
        POST, PUT, DELETE, SYNC, BACKFILL_SYNC
    }

    static final String[] COS_PAY_QUERY_ARGS = new String[] { "/cos/v1/pay" };
    static final String[] AUTH_PAY_QUERY_ARGS = new String[] { "/auth/v1/pay" };

    /**
     * One worker thread and an unbounded LinkedBlockingQueue, so submitted inserts run strictly
     * one at a time in submission order. call() checks this queue's size before starting the
     * service.
     */
    private static final ExecutorService sExecutorService = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Selects the local property named isTesting; isTesting() reads its value column.
     */
    private static final String TESTING_SELECTION = String.format("%s=?", "name");
    private static final String[] TESTING_SELECTION_ARGS = new String[] { "isTesting" };
    private static final String[] TESTING_PROJECTION = new String[] { "value" };
    /**
     * Selects employees whose active column is 1; getActiveEmployeeId() takes the id of the first
     * match.
     */
    private static final String ACTIVE_EMPLOYEE_SELECTION = String.format("%s=?", "active");
    private static final String[] ACTIVE_EMPLOYEE_SELECTION_ARGS = new String[] { "1" };
    private static final String[] ACTIVE_EMPLOYEE_PROJECTION = new String[] { "id" };


    /**
     * Returns at once, and req is mutated, serialized and inserted later on the executor thread.
     * Changes the caller makes to req after this call may therefore reach the stored JSON.
     */
    public static void queue(final Context context, final Account account, final String endpoint, final CoreBaseRequest req, final int objType,
                             final String objKey, final Method method, final boolean encryptData) {
        // Read on the submitting thread because Binder.getCallingUid reports the binder caller
        // only on the thread handling that call. On the worker thread it would report this process
        // instead.
        final String requestor = getCallerPackageNameAndVersion(context);
        sExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // updateRequest must run before serialization so that async, encrypted,
                    // requestUuid, requestTime, accountId and testing end up in post_data.
                    updateRequest(context, account, req, encryptData);
                    String queueData = Json.mapper.writeValueAsString(req);
                    // Passes req.requestUuid as the row's request_id, so the row and the
                    // serialized body carry the same id.
                    TaskQueueHelper.insertTaskQueue(context, account, endpoint, queueData, objType, objKey,
                            method.name(), encryptData, System.currentTimeMillis(),
                            req.requestUuid, req.accountId, requestor);
                } catch (Exception e) {
                    // Rethrowing ends the task before the service start below, and the exception
                    // goes to the Future that submit returns.
                    ALog.e(this, e, "insert Task Queue %s failed: ", endpoint);
                    throw e;
                }
                // For example, if three requests are submitted back to back, the first sees two
                // tasks waiting and the second sees one, so both return. Only the third finds the
                // queue empty and starts the service.
                if (sExecutorService != null && (sExecutorService instanceof ThreadPoolExecutor)) {
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) sExecutorService;
                    BlockingQueue<Runnable> queue = executor.getQueue();
                    int taskCount = queue != null ? queue.size() : 0;
                    if (taskCount > 0) {
                        // Don't start the service while tasks are still queued; the last queued
                        // task starts it once everything has been inserted.
                        return null;
                    }
                }
                // The explicit package means this intent is delivered only to the engine's
                // service.
                Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
                context.startService(intent);

                return null;
            }
        });
    }

    public static void addPostAsync(final Context context, String endpoint, CoreBaseRequest req, int objType,
                                    String objKey) {
        queue(context, CloverAccount.getAccount(context), endpoint, req, objType, objKey, Method.POST, false);
    }

    public static void addPostAsync(final Context context, String endpoint, CoreBaseRequest req, int objType,
                                    String objKey, boolean encryptData) {
        queue(context, CloverAccount.getAccount(context), endpoint, req, objType, objKey, Method.POST, encryptData);
    }

    /**
     * Convenience overload that stores no extra object.
     */
    public static void addBlocking(final Context context, final Account account, final String queueData, final String endpoint, final int objType,
                                   final String objKey, final Method method, final boolean encryptData) {
        addBlocking(context, account, queueData, endpoint, objType, objKey, method, encryptData, null);
    }

    /**
     * Runs synchronously on the caller's thread without the executor, so it shares none of
     * queue()'s ordering. Insert failures are logged and swallowed, and the service is started
     * either way.
     */
    public static void addBlocking(final Context context, final Account account, final String queueData, final String endpoint, final int objType,
                                   final String objKey, final Method method, final boolean encryptData, JSONObject objExtra) {
        try {
            String requestor = TaskQueueHelper.getCallerPackageNameAndVersion(context);
            // queueData is already serialized, so the active employee id reaches only the row's
            // account_id column, not the body. It is null when no employee is active.
            String accountId = getActiveEmployeeId(context, account);
            String requestId = Ids.toUUID(Ids.uuid128());
            insertTaskQueue(context, account, endpoint, queueData, objType, objKey,
                    method.name(), encryptData, System.currentTimeMillis(),
                    requestId, accountId, requestor, objExtra);
        } catch (Exception e) {
            ALog.e(TaskQueueHelper.class, e, "insert Task Queue %s failed: ", endpoint);
        }
        Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
        context.startService(intent);
    }

    /**
     * Overload that stores no obj_extra.
     */
    private static long insertTaskQueue(Context context, Account account, String uri, String data, int objectType,
                                        String objectKey, String method, boolean encryptData, Long requestTime, String requestId,
                                        String accountId, String requestor) {
        return insertTaskQueue(context, account, uri, data, objectType, objectKey, method, encryptData, requestTime,
                requestId, accountId, requestor, null);
    }

    private static long insertTaskQueue(Context context, Account account, String uri, String data, int objectType,
                                        String objectKey, String method, boolean encryptData, Long requestTime, String requestId,
                                        String accountId, String requestor, JSONObject objectExtra) {
        ContentValues values = new ContentValues();
        values.put("uri", uri);
        values.put("method", method);
        values.put("modified_time", System.currentTimeMillis());
        values.put("state", 0);
        if (data != null) {
            values.put("post_data", data);
        }
        // Object type and key are stored only as a pair. A type of zero or less, or a null key,
        // leaves both columns unset.
        if ((objectType > 0) && (objectKey != null)) {
            values.put("obj_type", objectType);
            values.put("obj_key", objectKey);
        }
        values.put("encrypt", encryptData);

        if (requestTime != null) {
            values.put("request_time", requestTime);
        }
        // queue and addBlocking both pass an id. This fallback generates one so that no row is
        // stored without a request_id.
        if (requestId != null) {
            values.put("request_id", requestId);
        } else {
            values.put("request_id", Ids.toUUID(Ids.uuid128()));
        }
        if (accountId != null) {
            values.put("account_id", accountId);
        }

        // requestor is null when the caller's uid maps to no package.
        values.put("requestor", requestor);

        // Place objectExtra
        if (objectExtra != null) {
            try {
                values.put("obj_extra", objectExtra.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The account travels as query parameters so the provider can tell which account the row
        // belongs to. A null account throws here.
        Uri contentUri = CONTENT_URI.buildUpon()
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type)
                .build();

        Uri insertedUri = context.getContentResolver().insert(contentUri, values);

        // Returns the row id parsed from the last path segment of the URI the provider returns.
        return ContentUris.parseId(insertedUri);
    }

    /**
     * requestUuid is always replaced, while requestTime and accountId are kept if the caller
     * already set them.
     */
    private static void updateRequest(Context context, Account account, CoreBaseRequest request, boolean encrypted) {
        // The requests made by this helper are all asynchronous and encrypted based on the caller's flag
        request.async = true;
        request.encrypted = encrypted;
        request.requestUuid = Ids.toUUID(Ids.uuid128());

        if (request.requestTime == null) {
            request.requestTime = System.currentTimeMillis();
        }

        // Add the active employee
        if (request.accountId == null) {
            String id = getActiveEmployeeId(context, account);
            if (id != null) {
                request.accountId = id;
            }
        }

        // We always have to set the testing state when creating this request
        request.testing = isTesting(context, account);
    }

    /**
     * Returns true only when the isTesting property exists and its value parses as "true",
     * ignoring case. A missing row or a null cursor gives false.
     */
    private static boolean isTesting(Context context, Account account) {
        boolean isTesting = false;
        Uri uri = MerchantsContract.LocalProperties.contentUriWithAccount(account);

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, TESTING_PROJECTION, TESTING_SELECTION, TESTING_SELECTION_ARGS, null);
            if (c != null && c.moveToFirst()) {
                String value = c.getString(c.getColumnIndex("value"));
                isTesting = Boolean.parseBoolean(value);
            }
        } finally {
            // Closing in finally releases the cursor even when reading the column throws.
            if (c != null) c.close();
        }

        return isTesting;
    }

    /**
     * Returns the id of the first active employee the provider yields, with no sort order
     * requested, or null when none is active.
     */
    private static String getActiveEmployeeId(Context context, Account account) {
        String id = null;
        Uri uri = MerchantsContract.Employees.contentUriWithAccount(account);

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, ACTIVE_EMPLOYEE_PROJECTION, ACTIVE_EMPLOYEE_SELECTION, ACTIVE_EMPLOYEE_SELECTION_ARGS, null);
            if (c != null && c.moveToFirst()) {
                id = c.getString(c.getColumnIndex("id"));
            }
        } finally {
            if (c != null) c.close();
        }

        return id;
    }

    /**
     * Builds "package-versionCode"; for example, a package p at version 42 gives "p-42". When a
     * uid is shared by several packages only the first is used. If that package's info cannot be
     * found the bare name is returned, and with no packages the result is null.
     */
    private static String getCallerPackageNameAndVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int callerUid = Binder.getCallingUid();
        String callerPackageName = null;
        String packages[] = packageManager.getPackagesForUid(callerUid);
        if (packages != null && packages.length > 0) {
            callerPackageName = packages[0];
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(callerPackageName, 0);

                callerPackageName = callerPackageName + "-" + packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return callerPackageName;
    }
}
