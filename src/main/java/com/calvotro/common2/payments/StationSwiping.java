/*
 * Decides whether card swiping is on at a Clover Station, stores the merchant's choice and walks
 * the user through turning it on. isStationSwipingEnabled returns true except on a Station whose
 * default payment device is EMV capable, where the "swiping_enabled" merchant setting decides.
 * updateStationSwipingPreference writes that setting and then asks a service in the engine package
 * to act on it. The alert dialog can open the confirm dialog, and the confirm dialog performs the
 * update and reports through the shared SwipingEnabledListener.
 */
package com.calvotro.common2.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.CommonActivity;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.settings.CloverSettings;

public class StationSwiping {
  /**
   * For example, a non-Station device or a Station whose default is STATION, which is not EMV
   * capable, gets true; a Station with an EMV-capable default and no stored setting gets false.
   * Calling getDefault here can also change SECURE_PAYMENTS tipping in German mode.
   */
  public static boolean isStationSwipingEnabled(Context context ) {
    boolean result = true;

    if (Platform.isCloverStation()) {
      PaymentDevice device = PaymentDevice.getDefault(context);
      if (device != null && device.isEmvCapable()) {
        // with an EMV-capable default device, swiping follows the merchant setting
        result = Boolean.TRUE.equals(isStationSwipingPreferenceEnabled(context));
      }
    }

    return result;
  }

  /**
   * Boolean.valueOf is true only for "true" in any letter case, so a missing or other value reads
   * as false.
   */
  public static boolean isStationSwipingPreferenceEnabled(Context context) {
    boolean swipingEnabled = false;
    String value = CloverSettings.Merchant.getString(context.getContentResolver(), "swiping_enabled");
    if (value != null) {
      swipingEnabled = Boolean.valueOf(value);
    }
    return swipingEnabled;
  }

  /**
   * The setting is written before the service is started, so it persists even if starting the
   * service fails; a null isEnabled stores null and sends no "value" extra.
   */
  public static void updateStationSwipingPreference(Context context, Boolean isEnabled, String employeeId) {
    String value = isEnabled == null ? null : isEnabled.toString();
    CloverSettings.Merchant.putString(context.getContentResolver(), "swiping_enabled", value);

    Intent intent = new Intent();
    intent.setAction("com.calvotro.intent.action.STATION_SWIPING_CHANGED").setPackage("com.calvotro.engine");
    if (isEnabled != null) {
      intent.putExtra("value", isEnabled.toString());
    }
    intent.putExtra("employee_id", employeeId);
    // Any exception from startService is logged and swallowed, so callers are never told that the
    // notification failed.
    try {
      context.startService(intent);
    } catch (Exception e) {
      ALog.e(PaymentUtils.class, e, "couldn't resolve ACTION_STATION_SWIPING_CHANGED service %s %s",
          isEnabled, employeeId);
      //no service to handle the intent
    }
  }

  /**
   * The listener and flag are assigned straight to the fragment's fields, not to its arguments, so
   * they live only on this instance.
   */
  public static DialogFragment showSwipingDisabledAlertDialog( CommonActivity activity, boolean enabled, SwipingEnabledListener listener) {
    SwipingDisabledAlertDialog dialog = new SwipingDisabledAlertDialog();
    dialog.listener = listener;
    dialog.enabled = enabled;
    activity.showDialog(dialog);
    return dialog;
  }

  public static class SwipingDisabledAlertDialog extends DialogFragment {
    private SwipingEnabledListener listener;
    private boolean enabled;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Activity context = getActivity();

      // Assumes getDefault returns a device, since its label fills the message.
      final AlertDialog.Builder builder =
          new AlertDialog.Builder(context)
              .setTitle(R.string.swiping_disabled_dialog_title)
              .setMessage(Html.fromHtml(getString(R.string.swiping_disabled_dialog_msg,PaymentDevice.getDefault(context).getLabel(context))))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  if (getActivity() != null && listener != null) {
                    listener.onOkPressed();
                  }
                }
              });
      // The Enable swiping button appears only when enabled is true; it opens the confirm dialog
      // with the same listener and then dismisses this one without calling onOkPressed.
      if (enabled) {
        builder.setNegativeButton(R.string.enable_swiping, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            if (getActivity() != null) {
              showSwipingConfirmDialog((CommonActivity) getActivity(), listener);
            }
            dismiss();
          }
        });
      }

      return builder.create();
    }
  }

  /**
   * Opens the confirmation step; only its Continue button writes the preference.
   */
  public static DialogFragment showSwipingConfirmDialog(CommonActivity activity, SwipingEnabledListener listener) {
    SwipingConfirmDialog dialog = new SwipingConfirmDialog();
    dialog.listener = listener;
    activity.showDialog(dialog);
    return dialog;
  }

  public static class SwipingConfirmDialog extends DialogFragment {
    private SwipingEnabledListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Activity context = getActivity();

      final AlertDialog.Builder builder =
          new AlertDialog.Builder(context)
              .setTitle(R.string.swiping_confirm_dialog_title)
              .setMessage(R.string.swiping_confirm_dialog_msg)
              .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The preference is written only when the activity, a listener and an employee
                  // exist; otherwise Continue does nothing.
                  if (getActivity() != null && listener != null) {
                    final Employee e = ((CommonActivity) getActivity()).getEmployee();
                    // should not happen
                    if (e != null) {
                      String employeeId = e.getId();
                      // This string is used only for logging; the update call itself passes the
                      // boolean true.
                      String value = Boolean.toString(true);
                      ALog.w(SwipingConfirmDialog.class, "updateStationSwipingPreference from SwipingConfirmDialog: %s, by employee: %s", value, employeeId);
                      StationSwiping.updateStationSwipingPreference(SwipingConfirmDialog.this.getActivity(), true, employeeId);
                      // The listener is told only after the setting is written and the service
                      // start has been attempted.
                      listener.onSwipingEnabled();
                    }
                  }
                }
              }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Cancel leaves the stored setting unchanged.
                  if(getActivity() != null && listener != null) {
                    listener.onCancelPressed();
                  }
                }
              });

      return builder.create();
    }
  }

  public interface SwipingEnabledListener {
    void onOkPressed();

    void onCancelPressed();

    void onSwipingEnabled();
  }
}
