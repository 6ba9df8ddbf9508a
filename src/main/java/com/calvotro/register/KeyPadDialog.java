/*
 * Wraps an AlertDialog around an inflated keypad layout so a caller can enter an amount or
 * quantity and handle the confirm button itself. The constructors chain to the full one, which
 * builds the dialog and a value listener that enables the positive button only while the keypad
 * value is within the optional min and max. show() sets up the keypad for the mode, resets it to
 * zero and displays the dialog; the caller then reads getAmount() and closes it with dismiss().
 */
package com.calvotro.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.views.KeyPadView3;
import com.calvotro.common.views.KeyPadViewInterface;

import java.util.Currency;

public class KeyPadDialog {
    private KeyPadView3 keypadView;
    private TextView titleText;
    private Currency currency;
    private Long amountMin;
    private Long amountMax;
    private AlertDialog keypadDialog;
    private KeyPadViewInterface.OnValueChangeListener onValueChanged;
    private KeyPadView3.KeypadMode mode;

    public KeyPadDialog(Activity activity, String title, String buttonText, Currency merchantCurrency, Long min, Long max, KeyPadView3.KeypadMode keypadMode, int layoutId) {
        // Inflated with no parent because the dialog attaches it through setView.
        @SuppressLint("InflateParams") View layout = activity.getLayoutInflater().inflate(layoutId, null);
        keypadView = layout.findViewById(R.id.keypad);
        titleText = layout.findViewById(R.id.title);
        currency = merchantCurrency;
        amountMin = min;
        amountMax = max;
        mode = keypadMode;

        // The positive button gets a null listener here. show() later installs the caller's
        // listener directly on the button, which replaces the dialog's own close-on-click
        // handling, so pressing it does not dismiss the dialog.
        keypadDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setTitle(title)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(buttonText, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        onValueChanged = new KeyPadViewInterface.OnValueChangeListener() {
            @Override
            public void onValueChange(String amountStr, long amount) {
                // getButton can return null before the dialog has been shown, so the check skips
                // enabling until the buttons exist.
                Button positiveButton = keypadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    // A null bound means no limit on that side. With min 100 and max 5000, an
                    // amount of 50 disables the button, and 100 through 5000 enable it.
                    positiveButton.setEnabled((amountMin == null || amount >= amountMin) &&
                            (amountMax == null || amount <= amountMax));
                }
            }
        };
    }

    public KeyPadDialog(Activity activity, String title, String buttonText, Currency merchantCurrency, Long min, Long max, KeyPadView3.KeypadMode keypadMode) {
        this(activity, title, buttonText, merchantCurrency, min, max, keypadMode, R.layout.key_pad_dialog);
    }

    public KeyPadDialog(Activity activity, String title, String buttonText, Currency merchantCurrency, Long min, Long max) {
        this(activity, title, buttonText, merchantCurrency, min, max, KeyPadView3.KeypadMode.CURRENCY);
    }

    public KeyPadDialog(Activity activity, String title, Currency merchantCurrency, Long min, Long max) {
        this(activity, title, activity.getString(R.string.payButton), merchantCurrency, min, max);
    }

    public void show(final View.OnClickListener payListener) {
        keypadDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = keypadDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(payListener);
                positiveButton.setEnabled(false); // starts with invalid amount of 0
            }
        });

        // Modes other than CURRENCY and QUANTITY leave the keypad unconfigured and without the
        // range listener.
        if (mode == KeyPadView3.KeypadMode.CURRENCY) {
            keypadView.setShowCurrency("0", currency, onValueChanged);
        } else if (mode == KeyPadView3.KeypadMode.QUANTITY) {
            // The max is unboxed as the quantity ceiling, so QUANTITY mode needs a non-null max.
            keypadView.setShowQuantity(0, amountMax.intValue(), null);
            keypadView.setOnValueChangeListener(onValueChanged);
        }

        // Resetting on each show keeps a reused dialog from opening with the previous entry.
        keypadView.setAmount(0L);
        keypadDialog.show();
    }

    public void dismiss() {
        keypadDialog.dismiss();
    }

    public long getAmount() {
        return keypadView.getAmount();
    }

    public KeyPadView3 getKeypadView() {
        return keypadView;
    }

    /**
     * Uses the title view inside the layout, which is separate from the dialog title set in the
     * constructor.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
    }
}
