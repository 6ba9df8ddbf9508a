/*
 * Builds the dialog shown once a device replacement has been requested. The top text starts
 * invisible while a background task asks the host activity for the active employee's role, then
 * shows the admin or non-admin wording. The middle text names the device, and the OK button
 * reports to a host that implements Listener.
 */
package com.calvotro.common2.payment.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.sdk.v3.employees.AccountRole;

public class ReplacedLimpModeDialog extends LimpModeDialog {

  public interface Listener {
    public void onReplaceLimpModeDialogOkClicked();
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
        if (a != null && a instanceof Listener) {
          ((Listener) a).onReplaceLimpModeDialogOkClicked();
        }
      }
    });
    final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_replaced_limp_mode, null);
    final TextView bodyTopText = (TextView) layout.findViewById(R.id.text_body_top);
    // INVISIBLE rather than GONE keeps the text's space, so the layout does not shift when the
    // role-dependent wording appears.
    bodyTopText.setVisibility(View.INVISIBLE);
    // The cast requires the host to be LimpModeDialogActivity. Any other host throws
    // ClassCastException. It is taken now, as the dialog may be gone when the lookup runs.
    final LimpModeDialogActivity host = (LimpModeDialogActivity) getActivity();
    new AsyncTask<Void, Void, AccountRole>(){

      @Override protected AccountRole doInBackground(Void... params) {
        // Runs the host's content-provider query on a background thread.
        return host.getActiveRole();
      }

      @Override protected void onPostExecute(AccountRole r) {
        // Gone with its activity meanwhile: nothing to show.
        if (!isAdded()) {
          return;
        }
        // A null role, from no active employee or an unknown role name, gets the non-admin text.
        if(r == AccountRole.ADMIN || r == AccountRole.MANAGER) {
          bodyTopText.setText(Html.fromHtml(getString(R.string.unprovisioned_limp_top_admin)));
        } else {
          bodyTopText.setText(Html.fromHtml(getString(R.string.unprovisioned_limp_top_non_admin)));
        }
        bodyTopText.setVisibility(View.VISIBLE);
      }
    }.execute();

    ((TextView) layout.findViewById(R.id.text_body_middle)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_middle_replaced, getDeviceName())));
    ((TextView) layout.findViewById(R.id.text_body_bottom)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_bottom_replaced)));
    builder.setView(layout);
    return builder.create();
  }

}
