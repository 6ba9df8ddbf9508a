/*
 * Builds an AlertDialog from two string resource ids kept in its arguments and calls back its host
 * activity when the dialog is dismissed. The listener is bound to the activity in onAttach and
 * cleared in onDetach, so the callback reaches only a host that is still attached.
 */
package com.calvotro.common.authorizations.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * An error message with one OK button. However it goes away (OK, back, outside touch), the host
 * activity's listener is told once through onErrorDismissed.
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    private OnClickListener listener;

    public interface OnClickListener {
        void onErrorDismissed();
    }

    /** The texts travel as resource ids in the arguments, so they survive re-creation. */
    public static ErrorDialogFragment newInstance(int titleTextId, int messageTextId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleTextId);
        args.putInt(ARG_MESSAGE, messageTextId);
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnClickListener; otherwise the rethrown exception names the
            // activity in its message.
            listener = (OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement " + OnClickListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference dropped, onDismiss skips the callback instead of calling an activity
        // that is no longer attached.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The OK button has no listener of its own; its default close dismisses the dialog, and
        // onDismiss then reports it.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onErrorDismissed();
        }
    }
}
