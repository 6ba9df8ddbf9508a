package com.calvotro.sdk.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.android.sdk.R;

/**
 * Full-screen dialog asking the customer to hand the device back to the merchant. A tap anywhere
 * dismisses it; the activity, when it is a Listener, is then told.
 */
public class ReturnToMerchantDialogFragment extends DialogFragment {
  private static final String ARG_INSTRUCTION = "instruction";

  /** Told when the dialog is dismissed. */
  public interface Listener {
    void onDismiss();
  }

  /** instructionResId: the text under the title, e.g. R.string.returnToMerchantPaymentSuccessful. */
  public static ReturnToMerchantDialogFragment newInstance(int instructionResId) {
    ReturnToMerchantDialogFragment f = new ReturnToMerchantDialogFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_INSTRUCTION, instructionResId);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.DialogThemeNoWindow);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.return_to_merchant_dialog_fragment, container, false);
    ((TextView) view.findViewById(R.id.title)).setText(R.string.returnToMerchantTitle);
    Bundle args = getArguments();
    int instruction = args != null ? args.getInt(ARG_INSTRUCTION, R.string.returnToMerchant) : R.string.returnToMerchant;
    ((TextView) view.findViewById(R.id.instruction)).setText(instruction);
    view.findViewById(R.id.mainLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Activity activity = getActivity();
    if (activity instanceof Listener) {
      ((Listener) activity).onDismiss();
    }
  }
}
