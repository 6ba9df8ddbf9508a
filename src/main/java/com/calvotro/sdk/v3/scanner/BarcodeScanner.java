package com.calvotro.sdk.v3.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Starts and stops the device's barcode scanner through the engine's scanner service. The start
 * and stop calls run in the background; isProcessing blocks (use it off the main thread).
 */
public class BarcodeScanner extends ServiceConnector<IBarcodeScannerService> {
  private static final String TAG = "BarcodeScanner";

  public BarcodeScanner(Context context) {
    super(context, null, null);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.BARCODE_SCANNER_SERVICE";
  }

  @Override
  protected IBarcodeScannerService getServiceInterface(IBinder service) {
    return IBarcodeScannerService.Stub.asInterface(service);
  }

  public void executeStartScan(Bundle extras) {
    execute((IBarcodeScannerService s, ResultStatus st) -> s.startScan(extras, st), null);
  }

  public void executeStopScan(Bundle extras) {
    execute((IBarcodeScannerService s, ResultStatus st) -> s.stopScan(extras, st), null);
  }

  /** Whether a scan is running; null when the service cannot be asked. */
  public Boolean isProcessing() {
    try {
      return execute((IBarcodeScannerService s, ResultStatus st) -> s.isProcessing(st));
    } catch (Exception e) {
      Log.w(TAG, "isProcessing", e);
      return null;
    }
  }
}
