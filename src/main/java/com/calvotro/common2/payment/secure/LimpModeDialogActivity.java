/*
 * Hosts one of three limp-mode dialogs and acts on the answer. onCreate reads the replacement flag
 * and the active employee's role in the background, then shows the replaced, admin or non-admin
 * dialog on the main thread and counts it. Every OK callback logs the dismissal and finishes with
 * RESULT_OK. An admin's answer can also clear the notify setting, cancel the unprovisioned
 * notification through a service and queue a swap request. The dialog field is set only in
 * onPostExecute, and the callbacks read it for their metric names.
 */
package com.calvotro.common2.payment.secure;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.metrics.Counters;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.settings.CloverSettings;

public class LimpModeDialogActivity extends Activity implements
    AdminLimpModeDialog.Listener, NonAdminLimpModeDialog.Listener, ReplacedLimpModeDialog.Listener {

  /**
   * Null until onPostExecute creates the dialog; the OK callbacks dereference it, and they can
   * only fire from that shown dialog.
   */
  private DialogFragment dialog = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(true);
    // The role query and the settings read go through content providers, so both run off the main
    // thread.
    new AsyncTask<Void, Void, Class<? extends DialogFragment>>() {
      @Override
      protected Class<? extends DialogFragment> doInBackground(Void... params) {
        final AccountRole role = getActiveRole();
        // A null role, from no active employee or an unknown role name, counts as non-admin.
        final boolean isAdminOrManager = (role == AccountRole.ADMIN || role == AccountRole.MANAGER);
        final Class<? extends DialogFragment> cls;

        // A pending replacement wins over the role check, so admins also see the replaced dialog
        // once a swap was requested.
        if (isReplaceRequested()) {
          // a replacement was already requested
          cls = ReplacedLimpModeDialog.class;
        } else if (isAdminOrManager) {
          cls = AdminLimpModeDialog.class;
        } else {
          cls = NonAdminLimpModeDialog.class;
        }
        return cls;
      }
      @Override
      protected void onPostExecute(Class<? extends DialogFragment> cls) {
        // An activity destroyed meanwhile (finished or recreated) shows no dialog.
        if (isDestroyed()) {
          return;
        }
        try {
          // Each dialog class needs a public no-arg constructor; any reflection failure is
          // rethrown unchecked.
          dialog = cls.newInstance();
        } catch(Exception e) {
          throw new RuntimeException(e);
        }
        // The non-cancelable fragment and the empty onBackPressed together keep the dialog up
        // until OK is pressed.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "dialog");
        // The counter key carries the dialog's simple class name, e.g.
        // limpmode.dialog.show.AdminLimpModeDialog.
        Counters.instance(LimpModeDialogActivity.this).increment("limpmode.dialog.show." + dialog.getClass().getSimpleName());
        ALog.w(this, "%s limp mode dialog shown", cls.getSimpleName());
      }
    }.execute();
  }

  // do not allow this dialog to back out
  @Override
  public void onBackPressed() {
  }

  @Override
  protected void onDestroy() {
    // The activity can be destroyed before onPostExecute runs, so dialog may still be null here.
    // A dialog still showing was already torn down with the activity's fragments.
    if (dialog != null && dialog.isAdded()) {
      dialog.dismiss();
      dialog = null;
    }
    super.onDestroy();
  }

  @Override
  public void onAdminLimpModeDialogOkClicked(int radioId) {
    final String radio;
    // radio_1 declines, and radio_2 accepts and also requests a replacement; any other id,
    // including the default radio_3 or -1, is recorded as deferred and leaves the setting and the
    // notification untouched.
    if (radioId == R.id.radio_1) {
      radio = "DECLINED";
      setNotifyUnprovisioned(false);
      cancelUnprovisionedNotification();     // no longer need to notify, since the user declined
    } else if (radioId == R.id.radio_2) {
      radio = "ACCEPTED";
      setNotifyUnprovisioned(false);
      cancelUnprovisionedNotification();     // no longer need to notify, since the user accepted
      requestReplace();
    } else {
      radio = "DEFERRED";
    }
    // Example key: limpmode.dialog.dismiss.AdminLimpModeDialog.ACCEPTED.
    Counters.instance(this).increment(String.format("limpmode.dialog.dismiss.%s.%s",
        dialog.getClass().getSimpleName(), radio));
    ALog.w(this, "%s limp mode dialog dismissed: %s", dialog.getClass().getSimpleName(), radio);
    setResult(Activity.RESULT_OK);
    // finish does not wait for the AsyncTasks started by setNotifyUnprovisioned and
    // requestReplace; they keep running in the background.
    finish();
  }

  @Override
  public void onNonAdminLimpModeDialogOkClicked() {
    // There is no choice to record, so the key has no suffix, e.g.
    // limpmode.dialog.dismiss.NonAdminLimpModeDialog.
    Counters.instance(this).increment(String.format("limpmode.dialog.dismiss.%s",
        dialog.getClass().getSimpleName()));
    ALog.w(this, "%s limp mode dialog dismissed", dialog.getClass().getSimpleName());
    setResult(Activity.RESULT_OK);
    finish();
  }

  @Override
  public void onReplaceLimpModeDialogOkClicked() {
    // Same logging and result as the non-admin path, recorded under the replaced dialog's class
    // name.
    Counters.instance(this).increment(String.format("limpmode.dialog.dismiss.%s",
        dialog.getClass().getSimpleName()));
    ALog.w(this, "%s limp mode dialog dismissed", dialog.getClass().getSimpleName());
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void cancelUnprovisionedNotification() {
    // Explicit component intent to the secure executor's analytics service; startService only
    // delivers the cancel action and its outcome is not checked here.
    final Intent svcIntent = new Intent();
    svcIntent.setComponent(new ComponentName(
        "com.calvotro.payment.executor.secure", "com.calvotro.payment.executor.secure.SecureBoardAnalyticsService"));
    svcIntent.setAction("com.calvotro.payment.executor.secure.SecureBoardAnalyticsService.intent.action.CANCEL_UNPROVISONED_NOTIFICATION");
    startService(svcIntent);
  }

  private void setNotifyUnprovisioned(final boolean notify) {
    // Stores the flag as the text true or false in merchant settings, written on a background
    // thread.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        CloverSettings.Merchant.putString(getContentResolver(),
                "secure_board_notify_unprovisioned", Boolean.valueOf(notify).toString());
        return null;
      }
    }.execute();
  }

  private boolean isReplaceRequested() {
    // Boolean.valueOf gives true only for a case-insensitive "true", so a missing (null) setting
    // reads as false.
    return Boolean.valueOf(
        CloverSettings.Merchant.getString(getContentResolver(), "secure_board_notify_replace_requested"));
  }

  protected void requestReplace() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // addBlocking runs inside doInBackground, so its wait happens off the main thread; the
        // request path embeds the merchant_id setting.
        TaskQueueHelper.addBlocking(
            LimpModeDialogActivity.this,
            CloverAccount.getAccount(LimpModeDialogActivity.this),
            "",
            String.format("/v3/merchants/%s/swap_requests",
                          CloverSettings.Merchant.getString(getContentResolver(), "merchant_id")),
            -1,
            null,
            TaskQueueHelper.Method.POST,
            false);
        // The flag is written only after addBlocking returns, and a later launch then picks the
        // replaced dialog.
        CloverSettings.Merchant.putString(getContentResolver(),
            "secure_board_notify_replace_requested", Boolean.TRUE.toString());
        return null;
      }
    }.execute();
  }

  //get the current role of the active employee
  AccountRole getActiveRole() {
    // Package-private so ReplacedLimpModeDialog can call it; both callers run it in
    // doInBackground, since it queries the employees provider for rows with active=1 under the
    // current account.
    Cursor c = null;
    AccountRole role = null;
    try {
      c = getContentResolver().query(
          MerchantsContract.Employees.contentUriWithAccount(CloverAccount.getAccount(LimpModeDialogActivity.this)),
          null,
          "active=1",
          null,
          null
      );
      //get the role of the active user
      if(c != null) {
        // The loop breaks after its first pass, so only the first active row is read; a null or
        // empty cursor leaves role null.
        while(c.moveToFirst()) {
          try {
            // A stored role name that matches no AccountRole constant is logged and turned into
            // null.
            role = AccountRole.valueOf(c.getString(c.getColumnIndex("role")));
          } catch(IllegalArgumentException e) {
            e.printStackTrace();
            role = null;
          }
          break;
        }
      }
    } finally {
      if(c != null)
        c.close();
    }
    return role;
  }
}
