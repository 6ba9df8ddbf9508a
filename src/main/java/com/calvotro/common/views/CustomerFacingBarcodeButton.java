/*
 * Shows a button that starts and stops a barcode scan, but only on devices that pass the platform
 * and build check; elsewhere it is hidden and disabled. A content observer on the scanner URI
 * queries the scanner's processing state in the background. It then switches the button between
 * its scan look and its turn-off look. The label doubles as the state: a click compares the label
 * with the scan string to decide whether to start or stop. The observer is registered in
 * configure, re-registered on attach and removed on detach.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.scanner.BarcodeScanner;

public class CustomerFacingBarcodeButton extends Button {
	/**
	 * Null on unsupported devices. The observer and the attach hook both check it before use, and
	 * no click listener is set in that case.
	 */
	private BarcodeScanner mBarcodeScanner;
	private static final Uri BARCODE_SCANNER_URI = Uri.parse("content://com.calvotro.barcodescanner");

	public CustomerFacingBarcodeButton(Context context) {
		super(context, null);
		configure();
	}

	public CustomerFacingBarcodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		configure();
	}

	public CustomerFacingBarcodeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		configure();
	}

	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mBarcodeScanner != null && getContext() != null) {
				try {
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							// Queries the scanner off the main thread. The label and icon change
							// happens in onPostExecute, on the main thread.
							return mBarcodeScanner.isProcessing();
						}

						@Override
						protected void onPostExecute(Boolean isProcessing) {
							// A null result is treated as not processing, so the scan look is
							// shown.
							if (isProcessing == null) {
								setShowButton();
							}
							else if (isProcessing) {
								setHideButton();
							}
							else {
								setShowButton();
							}
						}
					}.execute();
				} catch (Exception e) {
					ALog.w(this, "State observer failed");
				}
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing the observer before adding it leaves exactly one registration, whether or not
		// the registration made in configure is still active.
		if (mBarcodeScanner != null && getContext() != null) {
			// Resumes change notifications when the view is attached again.
			getContext().getContentResolver().unregisterContentObserver(mContentObserver);
			getContext().getContentResolver().registerContentObserver(BARCODE_SCANNER_URI, true, mContentObserver);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		if (getContext() != null && mContentObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mContentObserver);
		}
		super.onDetachedFromWindow();
	}

	private boolean isSupportedROM() {
		boolean isSupported = false;
		try {
			// A non-numeric build ID makes Integer.valueOf throw, which lands in the catch and
			// counts as unsupported. A numeric ID must be above 450.
			if (Platform.isCloverStation() && Integer.valueOf(Build.ID) > 450) {
				isSupported = true;
			}
		} catch (Exception e) {
			isSupported = false;
		}
		return isSupported;
	}

	private void configure() {
		if (isSupportedROM() && getContext() != null) {
			mBarcodeScanner = new BarcodeScanner(getContext());
			getContext().getContentResolver().registerContentObserver(BARCODE_SCANNER_URI, true, mContentObserver);
			setVisibility(Button.VISIBLE);
			setEnabled(true);
			this.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The current label decides the action: the scan label starts a scan and
						// switches to the turn-off look, and any other label stops the scan.
						if (getResources().getString(R.string.stripes_scan_barcode).equals(getText().toString())) {
							Bundle data = new Bundle();
							// We don't want the scanner LEDs on
							data.putBoolean("clover.intent.extra.LED_ON", false);
							mBarcodeScanner.executeStartScan(data);
							setHideButton();
						}
						else {
							mBarcodeScanner.executeStopScan(null);
							setShowButton();
						}
					} catch (NullPointerException ne) {
						ALog.w(this, "Failed in act on customer facing barcode click, probably due to click occurring when activity is being brought down");
					}
				}
			});
		}
		else {
			setVisibility(Button.GONE);
			setEnabled(false);
		}
	}

	private void setHideButton() {
		this.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.stripes_black_lg_on), null, null, null);
		// The turn-off look puts 8 px between icon and text, and the scan look resets this to 0.
		this.setCompoundDrawablePadding(8);
		this.setText(getResources().getString(R.string.stripes_turn_off_barcode));
	}

	private void setShowButton() {
		this.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.stripes_black_lg_off), null, null, null);
		this.setCompoundDrawablePadding(0);
		this.setText(getResources().getString(R.string.stripes_scan_barcode));
	}
}
