package com.calvotro.common.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;

/**
 * Shown by Exit while the device is in self-service mode: leaving needs an employee's passcode
 * (checked as the PIN login checks it). A right code closes the screen; a wrong one says so and
 * keeps the dialog; Cancel keeps the screen.
 */
public class DisableSelfServiceDialogFragment extends DialogFragment {

  public static DisableSelfServiceDialogFragment newInstance() {
    return new DisableSelfServiceDialogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getDialog() != null) {
      getDialog().setTitle(R.string.disableSelfServiceTitle);
    }
    View v = inflater.inflate(R.layout.disable_self_service_dialog_fragment, container, false);
    final EditText codeEdit = (EditText) v.findViewById(R.id.disableSelfServiceCodeEdit);
    final TextView help = (TextView) v.findViewById(R.id.disableSelfServiceHelp);

    v.findViewById(R.id.disableSelfServiceCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });
    v.findViewById(R.id.disableSelfServiceButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String code = codeEdit.getText().toString().trim();
        Activity activity = getActivity();
        Merchant merchant = MerchantApplication.getMerchant(activity);
        if (!TextUtils.isEmpty(code) && merchant != null && merchant.findEmployee(code) != null) {
          dismiss();
          activity.finish();
        } else {
          codeEdit.setText("");
          help.setText(R.string.pinError);
        }
      }
    });
    return v;
  }
}
