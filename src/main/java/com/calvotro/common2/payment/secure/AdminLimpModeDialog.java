/*
 * Builds the non-cancelable limp-mode dialog for admins and managers, which offers three radio
 * choices. onCheckedChanged keeps radioChecked up to date, and the OK button passes that id to the
 * host activity when the host implements Listener. The third option's wording depends on whether
 * the host's intent carries the fromNotification extra set to true.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvotro.common.R;

public class AdminLimpModeDialog extends LimpModeDialog implements
    RadioGroup.OnCheckedChangeListener {

  public interface Listener {
    public void onAdminLimpModeDialogOkClicked(int radioId);
  }

  /**
   * Starts at radio_3, so pressing OK without touching the group reports that option, which
   * LimpModeDialogActivity records as deferred.
   */
  private Integer radioChecked = R.id.radio_3;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);
    builder.setTitle(R.string.unprovisioned_limp_title);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final Activity a = getActivity();
        // A detached fragment or a host without Listener gets no callback, and the AlertDialog's
        // positive button still dismisses the dialog.
        if (a != null && a instanceof Listener) {
          ((Listener) a).onAdminLimpModeDialogOkClicked(radioChecked);
        }
      }
    });

    // Inflated with a null parent because the AlertDialog supplies its own container once setView
    // is called.
    final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_admin_limp_mode, null);
    ((TextView) layout.findViewById(R.id.text_body_top)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_top_admin)));
    ((TextView) layout.findViewById(R.id.text_body_bottom)).setText(Html.fromHtml(getString(R.string.replacement_device_info)));
    ((TextView) layout.findViewById(R.id.text_body_bottom_2)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_bottom_admin)));
    final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radiogroup);
    radioGroup.setOnCheckedChangeListener(this);
    ((RadioButton) layout.findViewById(R.id.radio_1)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_r1_admin)));
    ((RadioButton) layout.findViewById(R.id.radio_2)).setText(Html.fromHtml(getString(R.string.unprovisioned_limp_r2_admin, getDeviceName())));

    RadioButton radioButton3 = ((RadioButton) layout.findViewById(R.id.radio_3));
    // When the extra is absent it defaults to false, which gives the standard radio_3 wording.
    if (getActivity().getIntent().getBooleanExtra("fromNotification", false)) {
      radioButton3.setText(Html.fromHtml(
          getString(R.string.unprovisioned_limp_r3_admin_notification)));
    } else {
      radioButton3.setText(Html.fromHtml(
          getString(R.string.unprovisioned_limp_r3_admin)));
    }
    builder.setView(layout);
    return builder.create();
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // RadioGroup passes -1 when its selection is cleared, and the host treats that id as deferred
    // too.
    radioChecked = checkedId;
  }

}
