// Stand-in for the engine app's printer service: the printers of a category, from the printers provider.
package com.calvotro.engine.services;

import android.database.Cursor;
import android.util.Log;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine app's printer service (IPrinterService, bound by PrinterConnector): the
 * printers of a category, read from the printers provider's device_categories rows
 * (PrinterContract) by category name, sorted by name; an empty list when none is set up.
 */
public class PrinterService extends IPrinterService.Stub {
  private static final String TAG = "PrinterService";

  @Override
  public List<Printer> getPrinters(Category category, ResultStatus status) {
    List<Printer> printers = new ArrayList<Printer>();
    if (category == null) {
      return printers;
    }
    Cursor c;
    try {
      c = EngineServices.resolver().query(EngineServices.withAccount(PrinterContract.DeviceCategories.CONTENT_URI), null,
          PrinterContract.DeviceCategories.CATEGORY + "=?", new String[] {category.toString()}, "name COLLATE NOCASE ASC");
    } catch (RuntimeException e) {
      Log.w(TAG, "printers of " + category + ": " + e);
      return printers;
    }
    if (c != null) {
      try {
        while (c.moveToNext()) {
          printers.add(new Printer.Builder().cursor(c).build());
        }
      } finally {
        c.close();
      }
    }
    return printers;
  }
}
