/*
 * Asks the user to confirm a swiped card before paying. newInstance stores the ReadCardResult in
 * the fragment arguments. onCreateDialog reads it back and shows the card's last four digits and
 * name. Either button reports the same result to the host activity through OnSwipeConfirmListener,
 * but only when the activity implements it.
 */
package com.calvotro.register.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calvotro.common.base.PaymentCardWrapper;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.register.R;

public class SwipeConfirmDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the card result.
     */
    private static final String ARG_READ_CARD_RESULT = "readCardResult";

    public static SwipeConfirmDialogFragment newInstance(ReadCardResult result) {
        SwipeConfirmDialogFragment f = new SwipeConfirmDialogFragment();
        Bundle args = new Bundle();
        // The framework keeps fragment arguments when it recreates the fragment, so onCreateDialog
        // can read the result again after recreation.
        args.putSerializable(ARG_READ_CARD_RESULT, result);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ReadCardResult result = (ReadCardResult) getArguments().getSerializable(ARG_READ_CARD_RESULT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        PaymentCardWrapper paymentCardWrapper = PaymentCardWrapper.createFromEncryptedSwipeResult(result);
        String msg = getString(R.string.swipe_confirm, paymentCardWrapper.getLast4(), paymentCardWrapper.getFullName());
        builder.setMessage(msg)
               .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // instanceof is false for a null activity, so a detached fragment skips the
                       // callback. The AlertDialog closes itself after this click.
                       if(getActivity() instanceof OnSwipeConfirmListener) {
                           OnSwipeConfirmListener listener = (OnSwipeConfirmListener)  getActivity();
                           listener.onSwipeConfirm(result);
                       }
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       if (getActivity() != null) {
                           if (getActivity() instanceof OnSwipeConfirmListener) {
                               OnSwipeConfirmListener listener = (OnSwipeConfirmListener) getActivity();
                               listener.onSwipeCancel(result);
                           }
                       }
                       // Dismissing through the fragment removes the fragment along with its
                       // dialog.
                       SwipeConfirmDialogFragment.this.dismiss();
                   }
               });
        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Implemented by the host activity. When the activity does not implement it, both buttons only
     * close the dialog.
     */
    public interface OnSwipeConfirmListener {
        public void onSwipeConfirm(ReadCardResult result);
        public void onSwipeCancel(ReadCardResult result);
    }
}
