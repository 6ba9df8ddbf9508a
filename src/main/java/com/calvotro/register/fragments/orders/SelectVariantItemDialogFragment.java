/*
 * Shows a titled dialog listing the rows of a cursor-backed adapter and forwards the index of a
 * tapped row to the listener supplied by the caller. The adapter's cursor can be replaced through
 * swapCursor while the dialog is open, and it is swapped to null when the dialog is dismissed.
 */
package com.calvotro.register.fragments.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.CursorAdapter;

import com.calvotro.register.R;

public class SelectVariantItemDialogFragment extends DialogFragment {
  CursorAdapter mAdapter;
  DialogInterface.OnClickListener mListener;
  
  public SelectVariantItemDialogFragment(CursorAdapter adapter, DialogInterface.OnClickListener listener){
    mAdapter = adapter;
    mListener = listener;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
    .setTitle(R.string.selectItem)
    .setAdapter(mAdapter, new DialogInterface.OnClickListener(){

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Here which is the tapped row's position in the adapter.
        mListener.onClick(dialog, which);
      }
      }).create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Swapping in null detaches the cursor from the adapter; swapCursor does not close the old
    // cursor.
    mAdapter.swapCursor(null);
  }

  public void swapCursor(Cursor cursor){
    mAdapter.swapCursor(cursor);
  }
}
