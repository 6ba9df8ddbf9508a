/*
 * Shows a dialog with a single text field and two buttons, and hands the entered text or a cancel
 * to the host Activity. newInstance stores the title, button text resource ids and the cancelable
 * flag in the arguments Bundle. onCreate reads them back, and onCreateDialog applies them.
 * onAttach requires the Activity to implement OnClickListener, and the listener's boolean result
 * decides whether the dialog closes. The keyboard helper must exist before the dialog is shown or
 * dismissed, because the show listener and onDismiss both use it.
 */
package com.calvotro.common.authorizations.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.authorizations.R;
import com.calvotro.common.util.KeyboardHelper;

public class EditTextDialogFragment extends DialogFragment {
    /**
     * Keys into the arguments Bundle; the three text keys hold string resource ids, not text.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "ARG_POSITIVE_BUTTON_TEXT";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "ARG_NEGATIVE_BUTTON_TEXT";
    private static final String ARG_CANCELABLE = "ARG_CANCELABLE";

    private KeyboardHelper keyboardHelper;
    private OnClickListener listener;

    /**
     * Copied from the arguments in onCreate; they stay 0 and false when no arguments were set.
     */
    private int titleTextId;
    private int positiveButtonTextId;
    private int negativeButtonTextId;
    private boolean cancelable;

    public interface OnClickListener {
        /**
         * Post click.
         *
         * @param text The text from the EditText field
         * @return True if dialog should be closed.
         */
        boolean onPositiveButtonClicked(String text);

        /**
         * Cancel click.
         *
         * @return True if dialog should be closed.
         */
        boolean onNegativeButtonClicked();
    }

    /**
     * Settings go into the arguments Bundle rather than fields, because the framework keeps
     * fragment arguments when it recreates the fragment.
     */
    public static EditTextDialogFragment newInstance(int titleTextId,
                                                     int positiveButtonTextId,
                                                     int negativeButtonTextId,
                                                     boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleTextId);
        args.putInt(ARG_POSITIVE_BUTTON_TEXT, positiveButtonTextId);
        args.putInt(ARG_NEGATIVE_BUTTON_TEXT, negativeButtonTextId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this public no-argument constructor, so it must
     * stay.
     */
    public EditTextDialogFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here because onCreateDialog's show listener and onDismiss both call it.
        keyboardHelper = new KeyboardHelper(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the host Activity implements OnClickListener, and it is
            // rethrown with a message that names the Activity.
            listener = (OnClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement " + OnClickListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks are ignored; every handler below checks for null before
        // calling it.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args;
        // With no arguments, the title and button ids stay 0 and cancelable stays false.
        if ((args = getArguments()) != null) {
            titleTextId = args.getInt(ARG_TITLE);
            positiveButtonTextId = args.getInt(ARG_POSITIVE_BUTTON_TEXT);
            negativeButtonTextId = args.getInt(ARG_NEGATIVE_BUTTON_TEXT);
            cancelable = args.getBoolean(ARG_CANCELABLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Applied to the DialogFragment itself, which controls whether back or an outside touch
        // can dismiss the dialog.
        setCancelable(cancelable);
        View v = View.inflate(getActivity(), R.layout.com_calvotro_edit_text_dialog, null);
        final EditText editText = (EditText) v.findViewById(R.id.com_calvotro_text_entry);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean closeDialog = false;
                // The keyboard Done action submits trimmed text; for example, "  ab " becomes
                // "ab", and text that is only spaces is ignored. The action is consumed only when
                // the listener accepts it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    String text = v.getText().toString().trim();
                    if (!text.isEmpty() && listener != null &&
                            listener.onPositiveButtonClicked(text)) {
                        dismiss();
                        closeDialog = true;
                    }
                }
                return closeDialog;
            }
        });

        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(titleTextId)
                .setPositiveButton(positiveButtonTextId, null)
                .setNegativeButton(negativeButtonTextId, null)
                .create();

        // The button click listeners are set here so the listener controls the dismissal,
        // which cannot be done using AlertDialog.Builder#setPositiveButton().
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the Done action, this path sends the text untrimmed and does not
                        // skip empty text.
                        String text = editText.getText().toString();
                        if (listener != null && listener.onPositiveButtonClicked(text)) {
                            dismiss();
                        }
                    }
                });
                editText.addTextChangedListener(new EnableViewWhenNotEmptyTextWatcher(positiveBtn, false));
                Button negativeBtn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && listener.onNegativeButtonClicked()) {
                            dismiss();
                        }
                    }
                });
                // Run in onShow so that the keyboard opens only once the dialog is on screen.
                keyboardHelper.showKeyboard(editText);
            }
        });

        return alert;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard after every dismissal, whether it comes from a button, the Done
        // action or a cancel.
        keyboardHelper.hideKeyboardDelayed();
    }
}
