// Stand-in for the engine app's barcode scanner service: whether a scan runs.
package com.calvotro.engine.services;

import android.os.Bundle;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.scanner.IBarcodeScannerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine app's barcode scanner service (IBarcodeScannerService, bound by
 * BarcodeScanner): whether a scan runs, between a start and a stop; the options of each start are
 * kept. Scan results are broadcasts, which tests send themselves.
 */
public class ScannerService extends IBarcodeScannerService.Stub {
  private boolean processing;
  private final List<Bundle> starts = new ArrayList<Bundle>();

  @Override
  public synchronized void startScan(Bundle extras, ResultStatus status) {
    processing = true;
    starts.add(extras != null ? new Bundle(extras) : new Bundle());
  }

  @Override
  public synchronized void stopScan(Bundle extras, ResultStatus status) {
    processing = false;
  }

  @Override
  public synchronized boolean isProcessing(ResultStatus status) {
    return processing;
  }

  /** For tests: the extras of each startScan. */
  public synchronized List<Bundle> starts() {
    return new ArrayList<Bundle>(starts);
  }
}
