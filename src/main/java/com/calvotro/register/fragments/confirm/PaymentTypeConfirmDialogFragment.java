/*
 * Base for payment confirmation dialogs. Subclasses build the buttons and route clicks through
 * confirmPay, confirmPreAuth or cancel, and each of these closes the dialog before passing the
 * card result to the host activity. The listener is that activity, captured in onAttach and
 * cleared in onDetach, so a click after detach closes the dialog but notifies no one. onResume
 * fixes the dialog width from a dimension resource and lets the height wrap its content.
 */
package com.calvotro.register.fragments.confirm;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.PayActivityIntent;
import com.calvotro.register.PreAuthStringFormattingUtils;
import com.calvotro.register.R;

import java.util.Currency;

public class PaymentTypeConfirmDialogFragment extends DialogFragment {

    private OnPaymentConfirmListener listener;

    protected void confirmPay(DialogInterface dialog, ReadCardResult readCardResult, PayActivityIntent.CardMethod useLastSwipe) {
        dialog.dismiss();
        if (listener != null) {
            listener.onConfirmPay(readCardResult, useLastSwipe);
        }
    }

    protected void confirmPreAuth(DialogInterface dialog, ReadCardResult readCardResult) {
        dialog.dismiss();
        if (listener != null) {
            listener.onConfirmPreAuth(readCardResult);
        }
    }

    protected void cancel(DialogInterface dialog, ReadCardResult readCardResult) {
        // Unlike the confirm paths, this cancels rather than dismisses the dialog, so any cancel
        // listener set on it also runs.
        dialog.cancel();
        if (listener != null) {
            listener.onCancelPay(readCardResult);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnPaymentConfirmListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (OnPaymentConfirmListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnPaymentConfirmListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding the activity; the null
        // checks above then skip the callbacks.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The width is applied here, once the dialog exists, and again on every resume.
        final int width = getResources().getDimensionPixelSize(R.dimen.confirm_dialog_width);
        Window w = getDialog().getWindow();
        if (w != null) {
            w.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected String getFormattedAuthMessage(final long preAuthAmount) {
        final Activity activity = getActivity();

        // The amount is formatted in the merchant's currency, which only a CommonActivity host
        // supplies, so any other host is rejected.
        if (!(activity instanceof CommonActivity)) {
            throw new IllegalArgumentException("must be attached to a CommonActivity");
        }

        Currency currency = ((CommonActivity)activity).getMerchant().getCurrency();
        return PreAuthStringFormattingUtils.getPreAuthAmountConfirmationMessage(activity, currency, preAuthAmount);
    }
}
