/*
 * Shows an AlertDialog whose content is described entirely by an arguments Bundle, and reports
 * clicks and dismissal to the host activity. Builder writes dialog_id and resource ids into that
 * Bundle, and onCreateDialog reads the keys back into an AlertDialog.Builder. The click listeners
 * forward each button or list choice, with dialog_id and tag, to the activity if it implements
 * AlertDialogFragmentListener. Keeping the content in arguments lets the framework restore it when
 * it recreates the fragment.
 */
package com.calvotro.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.calvotro.sdk.util.Platform;

public class AlertDialogFragment extends DialogFragment {

  /**
   * Set from the activity in onAttach and cleared in onDetach, so callbacks that arrive while
   * detached are dropped.
   */
  private AlertDialogFragmentListener listener;

  /**
   * which is the DialogInterface button constant, e.g. BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2)
   * or BUTTON_NEUTRAL (-3).
   */
  private final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      onButtonClicked(which);
    }
  };

  /**
   * which is the zero-based index of the tapped item in the items_id array.
   */
  private final DialogInterface.OnClickListener listClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      onListClicked(which);
    }
  };

  private static final AlertDialogFragment newInstance(Bundle config) {
    AlertDialogFragment frag = new AlertDialogFragment();
    frag.setArguments(config);
    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof AlertDialogFragmentListener) {
      listener = (AlertDialogFragmentListener) activity;
    } else {
      listener = null;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    if (args.containsKey("icon_id")) {
      builder.setIcon(args.getInt("icon_id"));
    }
    if (args.containsKey("title_id")) {
      builder.setTitle(args.getInt("title_id"));
    }
    // Checked after title_id, so a title string overrides a title resource when both are present.
    if (args.containsKey("title_string")) {
      builder.setTitle(args.getString("title_string"));
    }
    if (args.containsKey("message_string")) {
      builder.setMessage(args.getString("message_string"));
    }
    // Checked after message_string, so here the resource id wins when both message keys are
    // present.
    if (args.containsKey("message_id")) {
      builder.setMessage(args.getInt("message_id"));
    }
    if (args.containsKey("positive_text_id")) {
      builder.setPositiveButton(args.getInt("positive_text_id"), buttonClickListener);
    }
    // String button labels are applied after the id ones and replace them.
    if (args.containsKey("positive_text_string")) {
      builder.setPositiveButton(args.getString("positive_text_string"), buttonClickListener);
    }
    if (args.containsKey("negative_text_id")) {
      builder.setNegativeButton(args.getInt("negative_text_id"), buttonClickListener);
    }
    if (args.containsKey("negative_text_string")) {
      builder.setNegativeButton(args.getString("negative_text_string"), buttonClickListener);
    }
    if (args.containsKey("neutral_text_id")) {
      builder.setNeutralButton(args.getInt("neutral_text_id"), buttonClickListener);
    }
    if (args.containsKey("neutral_text_string")) {
      builder.setNeutralButton(args.getString("neutral_text_string"), buttonClickListener);
    }
    if (args.containsKey("items_id")) {
      builder.setItems(args.getInt("items_id"), listClickListener);
    }
    if (args.containsKey("cancelable")) {
      builder.setCancelable(args.getBoolean("cancelable"));
      // The flag is also set on the fragment, which applies its own cancelable setting to the
      // dialog it shows.
      setCancelable(args.getBoolean("cancelable"));
    }

    return builder.create();
  }

  private void onButtonClicked(int which) {
    if (listener != null) {
      listener.onAlertDialogFragmentButtonClick(getArguments().getInt("dialog_id"), getArguments()
          .getString("tag"), which);
    }
    // Dismissing after the callback also triggers onDismiss, so the listener hears the click first
    // and then the dismissal.
    dismiss();
  }

  private void onListClicked(int which) {
    if (listener != null) {
      listener.onAlertDialogFragmentListClick(getArguments().getInt("dialog_id"), getArguments()
          .getString("tag"), which);
    }
    dismiss();
  }

  @Override
  public void onStart() {
    // hide_nav_bar defaults to false and is not written by Builder.
    if (getArguments().getBoolean("hide_nav_bar", false)) {
      if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
        // The window is made non-focusable before super.onStart shows the dialog, and made
        // focusable again only after the navigation bar is hidden with sticky immersive flags.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.onStart();
        int uiOptions = getDialog().getWindow().getDecorView().getSystemUiVisibility();
        getDialog().getWindow().getDecorView().setSystemUiVisibility(uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      } else if (Platform.isCloverStation()){
        super.onStart();
        // Applies a fixed system UI visibility value to the content view after the dialog is
        // shown.
        getDialog().getWindow().getDecorView().findViewById(android.R.id.content).setSystemUiVisibility(0x10000000);
      } else {
        super.onStart();
      }
    } else {
      super.onStart();
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (listener != null) {
      listener.onAlertDialogFragmentDismiss(getArguments().getInt("dialog_id"), getArguments()
          .getString("tag"));
    }
  }

  public static final class Builder {

    private final Bundle config;

    /**
     * dialog_id is always stored and comes back in every listener callback. The other keys
     * onCreateDialog reads, such as the strings, icon, items, hide_nav_bar and tag, are not
     * written by this Builder.
     */
    public Builder(int dialogId) {
      config = new Bundle();
      config.putInt("dialog_id", dialogId);
    }

    public Builder setTitle(int title) {
      config.putInt("title_id", title);
      return this;
    }

    public Builder setMessage(int message) {
      config.putInt("message_id", message);
      return this;
    }

    public Builder setPositiveButton(int textId) {
      config.putInt("positive_text_id", textId);
      return this;
    }

    public Builder setNegativeButton(int textId) {
      config.putInt("negative_text_id", textId);
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      config.putBoolean("cancelable", cancelable);
      return this;
    }

    public AlertDialogFragment create() {
      return AlertDialogFragment.newInstance(config);
    }

  }

  public interface AlertDialogFragmentListener {
    public void onAlertDialogFragmentButtonClick(int dialogId, String tag, int which);

    public void onAlertDialogFragmentListClick(int dialogId, String tag, int which);

    public void onAlertDialogFragmentDismiss(int dialogId, String tag);
  }

}
