package com.calvotro.sdk.v3.scanner;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's barcode scanner service behind BarcodeScanner: start and stop a scan (options in
 * extras) and whether a scan is running. Scan results arrive as broadcasts (see BarcodeResult).
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IBarcodeScannerService extends IInterface {
  void startScan(Bundle extras, ResultStatus status) throws RemoteException;

  void stopScan(Bundle extras, ResultStatus status) throws RemoteException;

  boolean isProcessing(ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IBarcodeScannerService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v3.scanner.IBarcodeScannerService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IBarcodeScannerService behind the binder, or null when it holds none. */
    public static IBarcodeScannerService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IBarcodeScannerService ? (IBarcodeScannerService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
