/*
 * Wraps a ProgressDialog in a DialogFragment built from arguments, so the title, message, progress
 * style and cancel behaviour come from the Bundle that the newInstance overloads fill. When the
 * dialog is cancelable, both the Cancel button and any cancel of the dialog cancel the AsyncTask
 * passed to setTaskToCancel. onStart can hide the navigation bar, depending on a hideNavBar
 * argument and on platform checks.
 */
package com.calvotro.common.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.calvotro.common.R;
import com.calvotro.sdk.util.Platform;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Held only in a field and not in the arguments, so it is null again if the fragment is
     * recreated from saved state.
     */
    private AsyncTask mTaskToCancel;

    /**
     * The task that Cancel, back or an outside touch cancels.
     */
    public void setTaskToCancel(AsyncTask task) {
        mTaskToCancel = task;
    }

    /**
     * Indeterminate, non-cancelable dialog that shows the saving string.
     */
    public static ProgressDialogFragment newSavingInstance(Context context) {
        return newInstance(context.getString(R.string.saving), true, false);
    }

    public static ProgressDialogFragment newInstance(String msg, boolean indeterminate, boolean cancelable) {
        return newInstance(
            null, // title
            msg, // message below progress bar
            indeterminate, // indeterminate progress bar
            cancelable // cancelable
        );
    }

    public static ProgressDialogFragment newInstance(CharSequence title, String msg, boolean indeterminate, boolean cancelable) {
        return newInstance(title,msg,indeterminate,cancelable,false);
    }

    /**
     * Stores each value under a fixed key that onCreateDialog and onStart read back; a null title
     * or message is left out and later defaults to an empty string.
     */
    public static ProgressDialogFragment newInstance(CharSequence title, String msg, boolean indeterminate, boolean cancelable, boolean hideNavBar) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        if(title != null) {
            args.putString("title", title.toString());
        }
        if(msg != null) {
            args.putString("msgStr", msg);
        }
        args.putBoolean("indeterminate", indeterminate);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("hideNavBar", hideNavBar);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title", "");
        String msg = args.getString("msgStr", "");

        boolean indeterminate = args.getBoolean("indeterminate");
        boolean cancelable = args.getBoolean("cancelable");

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setCancelable(cancelable);
        // Keeps the fragment's cancelable flag in step with the dialog's.
        setCancelable(cancelable);
        if (cancelable) {
            // A button click dismisses the dialog rather than cancelling it, so this handler
            // cancels the task itself instead of relying on onCancel.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mTaskToCancel != null) {
                        mTaskToCancel.cancel(true);
                    }
                }
            });
        }
        return progressDialog;
    }

    /**
     * Runs when the dialog is cancelled, for example by back or an outside touch; cancel(true)
     * allows the task's running thread to be interrupted.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mTaskToCancel != null) {
            mTaskToCancel.cancel(true);
        }
    }

    @Override
    public void onStart() {
        // Defaults to false when the key is missing from the arguments.
        if(getArguments().getBoolean("hideNavBar",false)) {
            if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
                // Keep the window unfocusable while it is shown so the navigation bar stays hidden
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                //Setup Dialog first
                super.onStart();
                // Adds the hide-navigation and sticky-immersive flags to the current ones, after
                // super.onStart has shown the dialog.
                int uiOptions = getDialog().getWindow().getDecorView().getSystemUiVisibility();
                getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                //Override focusable flag
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else if (Platform.isCloverStation()) {
                super.onStart();
                getDialog().getWindow().getDecorView().findViewById(android.R.id.content).setSystemUiVisibility(268435456);
            } else {
                super.onStart();
            }
        } else {
            super.onStart();
        }
    }

    @Override
    public void dismiss() {
        // Skips dismissal when the fragment has no fragment manager, such as when it is not
        // attached.
        if( getFragmentManager() != null ) {
            super.dismiss();
        }
    }

    /**
     * Narrows the return type, since onCreateDialog always builds a ProgressDialog.
     */
    @Override
    public ProgressDialog getDialog() {
        return (ProgressDialog)super.getDialog();
    }
}
