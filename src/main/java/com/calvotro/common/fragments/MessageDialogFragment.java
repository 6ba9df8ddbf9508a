package com.calvotro.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog showing a title and a message with one OK button that only closes it.
 */
public class MessageDialogFragment extends DialogFragment {

  private static final String ARG_TITLE = "title";
  private static final String ARG_MESSAGE = "message";

  /** The texts are resolved now, with the activity's resources. */
  public static MessageDialogFragment newInstance(Activity activity, int titleId, int messageId) {
    return newInstance(activity.getString(titleId), activity.getString(messageId));
  }

  public static MessageDialogFragment newInstance(String title, String message) {
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_MESSAGE, message);
    MessageDialogFragment fragment = new MessageDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    return new AlertDialog.Builder(getActivity())
        .setTitle(args.getString(ARG_TITLE))
        .setMessage(args.getString(ARG_MESSAGE))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
