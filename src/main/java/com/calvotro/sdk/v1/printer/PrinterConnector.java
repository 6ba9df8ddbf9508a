/*
 * Supplies the inherited ServiceConnector with two things: the intent action for the printer
 * service, and a conversion from the returned binder to IPrinterService. Each public query wraps
 * one getPrinters(category, status) call in a lambda and hands it to the inherited execute. It
 * either passes a callback or, in the blocking isPrinterSet, returns the value directly. Both
 * isPrinterSet forms share hasPrinter, so they answer alike for the same list. PrinterCallback is
 * a logging default that callers can subclass.
 */
package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

import java.util.List;

/**
 * Binds the engine's printer service: the printers of a category, and whether a category has one.
 */
public class PrinterConnector extends ServiceConnector<IPrinterService> {
  private static final String TAG = "PrinterConnector";

  public PrinterConnector(Context context, Account account, OnServiceConnectedListener client) {
    super(context, account, client);
  }

  @Override
  protected String getServiceIntentAction() {
    return "com.calvotro.intent.action.PRINTER_SERVICE";
  }

  @Override
  protected IPrinterService getServiceInterface(IBinder service) {
    // Stub.asInterface wraps the raw binder so that calls on the result go to the remote service.
    return IPrinterService.Stub.asInterface(service);
  }

  public void getPrinters(Category category, Callback<List<Printer>> callback) {
    execute((IPrinterService s, ResultStatus st) -> s.getPrinters(category, st), callback);
  }

  /** Synchronous: use it off the main thread. */
  public boolean isPrinterSet(Category category) throws RemoteException, ClientException, ServiceException, BindingException {
    return execute((IPrinterService s, ResultStatus st) -> hasPrinter(s.getPrinters(category, st)));
  }

  public void isPrinterSet(Category category, Callback<Boolean> callback) {
    execute((IPrinterService s, ResultStatus st) -> hasPrinter(s.getPrinters(category, st)), callback);
  }

  /**
   * Null and an empty list both count as no printer. A category with one printer gives true; a
   * category with none gives false, whether the service sends null or an empty list.
   */
  private static boolean hasPrinter(List<Printer> printers) {
    return printers != null && !printers.isEmpty();
  }

  /** Callback that only logs each outcome; override what is needed. */
  public static class PrinterCallback<T> implements Callback<T> {
    @Override
    public void onServiceSuccess(T result, ResultStatus status) {
      Log.d(TAG, "on service success: " + status);
    }

    @Override
    public void onServiceFailure(ResultStatus status) {
      Log.w(TAG, "on service failure: " + status);
    }

    @Override
    public void onServiceConnectionFailure() {
      Log.w(TAG, "on service connect failure");
    }
  }
}
