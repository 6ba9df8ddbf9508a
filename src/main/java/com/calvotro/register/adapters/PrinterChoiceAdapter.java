package com.calvotro.register.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;

import com.calvotro.register.R;
import com.calvotro.sdk.v1.printer.Printer;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select list of printers backed by a cursor. Selection lives in a boolean array indexed by
 * cursor position, not in the views.
 */
public class PrinterChoiceAdapter extends CursorAdapter {

  /**
   * Whether each printer item is selected, indexed by cursor position.
   */
  private final boolean[] mSelectedItems;

  /**
   * Whether enable the adapter's checked text views or not (defaults to
   * enabled).
   */
  private boolean mEnabled = true;

  /**
   * @param context The current context.
   */
  public PrinterChoiceAdapter(Context context, Cursor cursor) {
    super(context, cursor, 0);

    // The array length is fixed to the row count of the constructor's cursor, so positions index
    // it correctly only while that cursor stays in place.
    mSelectedItems = new boolean[getCount()];
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = LayoutInflater.from(context).inflate(
        R.layout.item_grid_choice, parent, false);
    // Forces full width regardless of the width declared in the layout.
    view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    Printer p = new Printer.Builder().cursor(cursor).build();
    // Captured so a click writes to the slot of the row this view currently shows; rebinding
    // replaces the listener.
    final int cursorPosition = cursor.getPosition();
    final CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.name);
    ctv.setText(p.getName());
    ctv.setChecked(mSelectedItems[cursorPosition]);
    ctv.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        boolean setChecked = !ctv.isChecked();
        ctv.setChecked(setChecked);
        // Keeping the array in step with the checkbox lets a later bind restore the state.
        mSelectedItems[cursorPosition] = setChecked;
        notifyDataSetChanged();
      }
    });
    ctv.setEnabled(mEnabled);
  }

  /**
   * Sets which printer items are checked
   *
   * @param printerUidSet A set of printer UIDs.
   */
  public void setSelectedPrinterUids(Set<String> printerUidSet) {

    // The case when there's exactly one printer: then we should always have it
    // selected
    if (getCount() == 1) {
      // With exactly one printer, the UID set is ignored and that printer is always selected.
      mSelectedItems[0] = true;
    } else {

      // A null set leaves the current selections unchanged. UIDs that match no cursor row are
      // ignored.
      if (printerUidSet != null) {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
          Printer p = new Printer.Builder().cursor((Cursor) getItem(i)).build();
          mSelectedItems[i] = printerUidSet.contains(p.getUniqueId());
        }
      }
    }

    notifyDataSetChanged();
  }

  /**
   * Returns the set of UIDs of the printers which are selected.
   */
  public Set<String> getSelectedPrinterUids() {
    // Returns an empty set when nothing is selected.
    Set<String> selected = new HashSet<String>();
    for (int i = 0, count = getCount(); i < count; i++) {
      if (mSelectedItems[i]) {
        Printer p = new Printer.Builder().cursor((Cursor) getItem(i)).build();
        selected.add(p.getUniqueId());
      }
    }
    return selected;
  }

  /**
   * Returns true as soon as any slot is checked, and false for an empty cursor.
   */
  public boolean isAnyPrinterSelected() {
    boolean result = false;
    for (boolean isPrinterSelected : mSelectedItems) {
      if (isPrinterSelected) {
        result = true;
        break;
      }
    }

    return result;
  }
}
