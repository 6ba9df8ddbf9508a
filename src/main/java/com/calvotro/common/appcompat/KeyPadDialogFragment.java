/*
 * Shows a modal dialog with a keypad for entering an amount or quantity, and enables its confirm
 * button only while the entered value lies within optional bounds. Bounds, title and button text
 * travel in the fragment arguments from newInstance. Listeners, mode, layout and the amount text
 * view are plain fields, so their setters must be called before the dialog is created.
 * onCreateDialog builds the view and the dialog and links the keypad's value changes to the button
 * state; getAmount reads the keypad back after creation.
 */
package com.calvotro.common.appcompat;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common.views.KeyPadViewInterface;

import java.util.Currency;

public class KeyPadDialogFragment extends DialogFragment {
  private KeyPadView3 keypadView;
  private AlertDialog keypadDialog;
  private String title, buttonText, keypadTitle;
  private DialogInterface.OnClickListener positiveListener, negativeListener;
  /**
   * Null means no bound on that side; each is set only when the matching argument exists.
   */
  private Long amountMin, amountMax;
  private KeyPadView3.KeypadMode mode = KeyPadView3.KeypadMode.CURRENCY;
  private int layoutId = R.layout.key_pad_dialog;
  private Integer amountTextId;

  /**
   * Null bounds are not stored, so onCreateDialog leaves the matching fields null.
   */
  public static KeyPadDialogFragment newInstance(String title, String positiveButtonText, Long minAmount, Long maxAmount) {
    Bundle args = new Bundle();

    args.putString("title", title);
    args.putString("button_text", positiveButtonText);

    if (minAmount != null) {
      args.putLong("min", minAmount);
    }

    if (maxAmount != null) {
      args.putLong("max", maxAmount);
    }

    KeyPadDialogFragment fragment = new KeyPadDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public void setButtonListeners(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
    positiveListener = positive;
    negativeListener = negative;
  }

  public void setKeypadMode(KeyPadView3.KeypadMode keypadMode) {
    mode = keypadMode;
  }

  public void setLayout(int layout) {
    layoutId = layout;
  }

  public void setAmountTextView(int amountTextViewId) {
    this.amountTextId = amountTextViewId;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (getArguments() != null) {
      if (getArguments().containsKey("min")) {
        amountMin = getArguments().getLong("min", 0l);
      }
      if (getArguments().containsKey("max")) {
        amountMax = getArguments().getLong("max", 0l);
      }
      title = getArguments().getString("title");
      buttonText = getArguments().getString("button_text");
    }

    View dialogView = getActivity().getLayoutInflater().inflate(layoutId, null);
    keypadView = (KeyPadView3) dialogView.findViewById(R.id.keypad);
    if (!TextUtils.isEmpty(keypadTitle)) {
      TextView titleTV = (TextView) dialogView.findViewById(R.id.title);
      titleTV.setText(keypadTitle);
      titleTV.setVisibility(View.VISIBLE);
    }
    Currency currency = CurrencyUtils.getCurrency(getActivity());

    this.keypadDialog = new AlertDialog.Builder(getActivity(), R.style.SupportAlertDialog)
            .setTitle(title)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(buttonText, positiveListener)
            .setNegativeButton(R.string.cancel, negativeListener)
            .create();

    KeyPadViewInterface.OnValueChangeListener onValueChanged = new KeyPadViewInterface.OnValueChangeListener() {
      @Override
      public void onValueChange(String newValue, long value) {
        Button positiveButton = KeyPadDialogFragment.this.keypadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button can be absent before the dialog is shown, so the check avoids touching it
        // then.
        if (positiveButton != null) {
          positiveButton.setEnabled((amountMin == null || value >= amountMin) && (amountMax == null || value <= amountMax));
        }
      }
    };

    this.keypadDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Confirm starts disabled on each show until the keypad reports an acceptable value.
        KeyPadDialogFragment.this.keypadDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      }
    });

    if (mode == KeyPadView3.KeypadMode.CURRENCY) {
      keypadView.setShowCurrency("0", currency, onValueChanged);
    } else if (mode == KeyPadView3.KeypadMode.QUANTITY) {
      // Quantity mode uses amountMax as its upper limit, so this mode needs a max amount to be
      // supplied.
      keypadView.setShowQuantity(0, amountMax.intValue(), null);
      keypadView.setOnValueChangeListener(onValueChanged);
    }
    if (amountTextId != null) {
      keypadView.registerTextView(((TextView) keypadView.findViewById(amountTextId)));
    }
    // Starts the keypad at zero whatever the mode.
    keypadView.setAmount(0L);

    return this.keypadDialog;
  }

  /**
   * Removes any dialog already shown under the same tag in the same transaction, so this method
   * keeps at most one keypad dialog visible.
   */
  public void show(Activity activity) {
    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    Fragment prev = activity.getFragmentManager().findFragmentByTag("keypad_dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    show(ft, "keypad_dialog");
  }

  /**
   * Valid only after onCreateDialog has created the keypad view.
   */
  public long getAmount() {
    return keypadView.getAmount();
  }
}
