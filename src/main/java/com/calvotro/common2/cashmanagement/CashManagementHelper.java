/*
 * Records cash drawer events as rows inserted into the cash content provider for the merchant's
 * account. The public addCashEvent first requires the cash management package to be installed and
 * enabled and the account not to be a test account. It then builds the column values and hands the
 * insert to a single background thread, so callers never block on the provider.
 */
package com.calvotro.common2.cashmanagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.calvotro.common.message.CashEvent;
import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.cash.CashContract;
import com.calvotro.sdk.v3.employees.Employee;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CashManagementHelper {
    /**
     * A single worker thread runs the inserts one at a time, in the order they were submitted.
     */
    private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(1);

    /**
     * Scans the installed packages for the cash management app. On the Clover platform an
     * installed app counts as enabled whatever the flag says; elsewhere the result is the flag
     * that was passed in. If the package is absent, or reading the package list throws, the result
     * is false.
     */
    public static boolean isCashLogInstalled(Context context, boolean isCashManagementEnabled)
    {
        try {
            List<ApplicationInfo> pkgAppsList = context.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo info : pkgAppsList) {
                if (info.packageName.equals("com.calvotro.cashmanagement")) {
                    if (Platform.isClover()) {
                        isCashManagementEnabled = true;
                    }
                    return isCashManagementEnabled;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static void addCashEvent(Context context, Clover clover, CashEvent.EventType type, long amount_changed, String note, Employee activeEmployee) {
        // Reduces the employee to its id, or null when there is no employee.
        addCashEvent(context, clover, type, amount_changed, note, (activeEmployee != null ? activeEmployee.getId() : null));
    }

    /**
     * Adds a cash event through the cash content provider.
     * @param clover the clover instance
     * @param type the cash event type
     * @param amount_changed the amount associated with the event
     * @param note optional cash event note
     */
    public static void addCashEvent(Context context, Clover clover, CashEvent.EventType type, long amount_changed, String note, String activeEmployeeId) {
        if(clover == null)
            return;

        if(!isCashLogInstalled(context, clover.isCashManagementEnabled())) {
            return;
        }

        // Skip test accounts.
        if (clover.isTesting())
            return;
        CashEvent event = new CashEvent();
        event.type = type;
        event.amountChange = amount_changed;
        event.total = 0L;
        event.timestamp = System.currentTimeMillis();
        event.employeeId = activeEmployeeId;
        event.note = note;

        ContentValues values = new ContentValues();
        // The event type is stored by its enum constant name. employee_id is left out when the id
        // is null, while note is written even when it is null.
        values.put("type", event.type.name());
        values.put("timestamp", event.timestamp);
        values.put("amount_change", event.amountChange);
        values.put("total", event.total);
        if (event.employeeId != null) {
            values.put("employee_id", event.employeeId);
        }
        values.put("note", event.note);
        // The URI is scoped to the merchant's account, so the row lands in that account's cash
        // data.
        final Uri uri = CashContract.CashEvent.contentUriWithAccount(clover.getAccount());
        addCashEvent(context, uri, values);
    }

    private static void addCashEvent(final Context context, final Uri uri, final ContentValues values) {
        // The insert runs later on the worker thread. Its outcome, including any exception, stays
        // in the discarded Future, so the caller never sees it.
        sExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                context.getContentResolver().insert(uri, values);
                return null;
            }
        });
    }
}
