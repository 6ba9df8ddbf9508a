/*
 * Builds the non-cancelable limp-mode dialog for employees who are neither admins nor managers. It
 * shows two HTML-formatted text blocks, the second naming the device model from getDeviceName,
 * plus an OK button. The button notifies the host activity only when the host implements Listener.
 * There is no choice to make, so the callback carries no value.
 */
package com.calvotro.common2.payment.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.R;

public class NonAdminLimpModeDialog extends LimpModeDialog {

  public interface Listener {
    public void onNonAdminLimpModeDialogOkClicked();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);
    builder.setTitle(R.string.unprovisioned_limp_title);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final Activity a = getActivity();
        // A host without Listener gets no callback, and the positive button simply dismisses the
        // dialog.
        if (a != null && a instanceof Listener) {
          ((Listener) a).onNonAdminLimpModeDialogOkClicked();
        }
      }
    });
    // This layout has only the top and bottom text views, with no radio group.
    final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_non_admin_limp_mode, null);
    ((TextView) layout.findViewById(R.id.text_body_top)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_top_non_admin)));
    ((TextView) layout.findViewById(R.id.text_body_bottom)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_bottom_non_admin, getDeviceName())));
    builder.setView(layout);
    return builder.create();
  }

}
