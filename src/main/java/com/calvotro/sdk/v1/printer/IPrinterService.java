package com.calvotro.sdk.v1.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

import java.util.List;

/**
 * The engine's printer service behind PrinterConnector: the printers set up for a category (receipt,
 * order...); an empty list when none is.
 * Hand-written in AIDL's shape for one process: the Stub is the local binder, no parcelling.
 */
public interface IPrinterService extends IInterface {
  List<Printer> getPrinters(Category category, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IPrinterService {
    public static final String DESCRIPTOR = "com.calvotro.sdk.v1.printer.IPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local IPrinterService behind the binder, or null when it holds none. */
    public static IPrinterService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      return iin instanceof IPrinterService ? (IPrinterService) iin : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
