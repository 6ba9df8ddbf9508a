package com.calvotro.sdk.v3.scanner;

import android.content.Intent;

/**
 * A scan read from the scanner's barcode broadcast: the code and, when the scanner knows it, the
 * symbology type.
 */
public class BarcodeResult {

  /** The action of the broadcast the scanner sends for each scan. */
  public static final String INTENT_ACTION = "com.calvotro.BarcodeBroadcast";
  public static final String EXTRA_BARCODE = "Barcode";
  public static final String EXTRA_TYPE = "Type";

  private final Intent intent;

  public BarcodeResult(Intent intent) {
    this.intent = intent;
  }

  /** True when the intent is the scanner's barcode broadcast. */
  public boolean isBarcodeAction() {
    return intent != null && INTENT_ACTION.equals(intent.getAction());
  }

  public String getBarcode() {
    return intent != null ? intent.getStringExtra(EXTRA_BARCODE) : null;
  }

  public String getType() {
    return intent != null ? intent.getStringExtra(EXTRA_TYPE) : null;
  }
}
