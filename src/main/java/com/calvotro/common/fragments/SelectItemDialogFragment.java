/*
 * Lists inventory rows from a cursor adapter in a dialog titled with a barcode, and hands the
 * chosen item and a quantity to a Callback. Tapping a row selects quantity 1. Pressing a digit key
 * from 1 to 9 takes the list's selected row, with that digit as the quantity. Both paths go
 * through onItemClicked, which builds an Item and dismisses. An add-new-item button appears only
 * when a listener is given, and dismissal detaches the adapter's cursor before calling
 * Callback.onDismiss.
 */
package com.calvotro.common.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;

import com.calvotro.common.R;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.sdk.v3.inventory.Item;

public class SelectItemDialogFragment extends DialogFragment {
	/**
	 * Supplies the rows; swapCursor can replace its cursor while the dialog is open.
	 */
	private final CursorAdapter adapter;
	private final String itemBarcode;
	private Callback callback;
	private View.OnClickListener addNewItemOnClickListener;

	public SelectItemDialogFragment(CursorAdapter adapter, String itemBarcode, Callback callback, View.OnClickListener addNewItemOnClickListener) {
		this.adapter = adapter;
		this.itemBarcode = itemBarcode;
		this.callback = callback;
		this.addNewItemOnClickListener = addNewItemOnClickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.selectItemFor, itemBarcode));

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only key-down events count, so a digit press is handled once and not again on
				// release.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
    				switch (keyCode) {
        				case KeyEvent.KEYCODE_1:
        				case KeyEvent.KEYCODE_2:
        				case KeyEvent.KEYCODE_3:
        				case KeyEvent.KEYCODE_4:
        				case KeyEvent.KEYCODE_5:
        				case KeyEvent.KEYCODE_6:
        				case KeyEvent.KEYCODE_7:
        				case KeyEvent.KEYCODE_8:
        				case KeyEvent.KEYCODE_9:
        					AlertDialog alertDialog = (AlertDialog) dialog;
        					Cursor selectedItem = (Cursor) alertDialog.getListView().getSelectedItem();
							if (selectedItem != null) {
								// keyCode - KEYCODE_1 + 1 turns KEYCODE_4 into quantity 4.
								onItemClicked(selectedItem, keyCode - KeyEvent.KEYCODE_1 + 1); //this only supports a maximum of 9 (uses single digit codes)
							}
        					break;
        			    default:
        			}
		   		}
				
				// Returning false leaves every key, digits included, to the dialog's normal
				// handling.
				return false;
			}
			
		});
		
		// Setting multiple items
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        Cursor adapterCursor = adapter.getCursor();
		        // moveToPosition fails for a position outside the cursor, and then nothing is
		        // selected.
		        if (adapterCursor != null && adapterCursor.moveToPosition(which)) {
		        	onItemClicked(adapterCursor, 1); //if a user clicks on the item, the quantity is always 1
		        }
		    }
		});

		
		// Both buttons are added only when a listener is given; otherwise the dialog shows only
		// the list.
		if(addNewItemOnClickListener != null) {
		builder.setPositiveButton(R.string.addNewItem, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
            	   // The listener receives null as its view, so it can't rely on the clicked view.
            	   addNewItemOnClickListener.onClick(null);
            	   dismiss();
               }
           });
		// A null listener makes Cancel simply close the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		}
		
		AlertDialog alertDialog = builder.create();
		
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// android.R.id.button1 and button2 are the positive and negative buttons; either
				// may be absent when no buttons were added.
				Button positiveBtn = (Button) ((Dialog)dialog).findViewById(android.R.id.button1);
				if(positiveBtn != null) {
					positiveBtn.setTextSize(getResources().getDimension(R.dimen.textL));
				}
				Button negativeBtn = (Button) ((Dialog)dialog).findViewById(android.R.id.button2);
				if(negativeBtn != null) {
					negativeBtn.setTextSize(getResources().getDimension(R.dimen.textL));
				}
			}
		});

		return alertDialog;
	}

	private void onItemClicked(Cursor selectedItem, int quantity) {
		// A failure while building the Item or inside the callback is printed and swallowed, and
		// the dialog is dismissed either way.
		try {
			Item item = new InventoryHelper.ItemAdapter().getObjectFromCursor(selectedItem);
			callback.onItemSelected(this, item, quantity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Detaches the adapter's cursor before telling the callback that the dialog is gone.
		adapter.swapCursor(null);
		callback.onDismiss();
	}
	
	/**
	 * Retitles an open dialog and does nothing before the dialog exists.
	 */
	public void updateTitle(String itemBarcode) {
		Dialog dialog = this.getDialog();
		if(dialog != null) {
			dialog.setTitle(getString(R.string.selectItemFor, itemBarcode));
		}
	}
	
	public void swapCursor(Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	public static interface Callback {

		void onItemSelected(DialogFragment dialogFragment, Item item, int quantity);

		void onDismiss();

	}
}
