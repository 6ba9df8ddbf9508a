// Stand-in for the engine app's bound and started services: routes the connectors' binds to the binders here, runs print jobs.
package com.calvotro.engine.services;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.calvotro.common2.shift.IShiftService;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.customer.ICustomerService;
import com.calvotro.sdk.v1.merchant.IMerchantService;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the engine app's bound and started services: install() routes each connector's
 * bindService intent (action + package com.calvotro.engine; Robolectric matches intents without
 * their extras) to a fresh binder of this package, and gives tests the service instances. Print
 * jobs and cash-drawer opens arrive as startService intents, which Robolectric only records: the
 * engine "runs" them when they are drained (printedJobs(), cashDrawerOpens(), a getOrder): a job
 * is recorded and an order ticket with markPrinted marks its line items printed.
 */
public final class EngineServices {
  private static final String TAG = "EngineServices";
  public static final String ENGINE_PACKAGE = ServiceConnector.ENGINE_PACKAGE;

  private static Application sApp;
  private static MerchantService sMerchants;
  private static CloverService sClover;
  private static EmployeeService sEmployees;
  private static InventoryService sInventory;
  private static OrderService sOrders;
  private static SettingsService sSettings;
  private static PrinterService sPrinters;
  private static ScannerService sScanner;

  private static final List<PrintJob> sPrinted = new ArrayList<PrintJob>();
  private static final Map<PrintJob, Printer> sPrinterOf = new IdentityHashMap<PrintJob, Printer>();
  private static int sDrawerOpens;

  private EngineServices() {
  }

  /** Makes fresh services (no state survives from an earlier install) and routes the binds to them. */
  public static synchronized void install(Application app) {
    sApp = app;
    sPrinted.clear();
    sPrinterOf.clear();
    sDrawerOpens = 0;
    sMerchants = new MerchantService();
    sEmployees = new EmployeeService(sMerchants);
    sClover = new CloverService(sMerchants);
    sMerchants.attach(sClover, sEmployees);
    sInventory = new InventoryService();
    sPrinters = new PrinterService();
    sOrders = new OrderService(sInventory, sMerchants, sPrinters);
    sSettings = new SettingsService();
    sScanner = new ScannerService();

    ShadowApplication shadow = shadowOf(app);
    route(shadow, "com.calvotro.intent.action.MERCHANT_SERVICE", sMerchants);
    route(shadow, "com.calvotro.common.intent.action.CLOVER_SERVICE", sClover);
    route(shadow, "com.calvotro.intent.action.EMPLOYEE_SERVICE", sEmployees);
    route(shadow, "com.calvotro.intent.action.INVENTORY_SERVICE", sInventory);
    route(shadow, "com.calvotro.intent.action.ORDER_SERVICE", sOrders);
    route(shadow, "com.calvotro.intent.action.SETTINGS_SERVICE", sSettings);
    route(shadow, "com.calvotro.intent.action.PRINTER_SERVICE", sPrinters);
    route(shadow, "com.calvotro.intent.action.BARCODE_SCANNER_SERVICE", sScanner);
    route(shadow, "com.calvotro.common.intent.action.SHIFT_SERVICE", new IShiftService.Stub() { });
    route(shadow, "com.calvotro.intent.action.CUSTOMER_SERVICE", new ICustomerService.Stub() { });
    route(shadow, "com.calvotro.intent.action.MERCHANT_DATA_SERVICE", new IMerchantService.Stub() { });
  }

  private static void route(ShadowApplication shadow, String action, IBinder binder) {
    Intent intent = new Intent(action).setPackage(ENGINE_PACKAGE);
    ComponentName name = new ComponentName(ENGINE_PACKAGE, binder.getClass().getName());
    shadow.setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
  }

  public static MerchantService merchants() {
    return sMerchants;
  }

  public static CloverService clover() {
    return sClover;
  }

  public static EmployeeService employees() {
    return sEmployees;
  }

  public static InventoryService inventory() {
    return sInventory;
  }

  public static OrderService orders() {
    return sOrders;
  }

  public static SettingsService settings() {
    return sSettings;
  }

  public static PrinterService printers() {
    return sPrinters;
  }

  public static ScannerService scanner() {
    return sScanner;
  }

  /** Every print job handed to the engine so far (fired order tickets included), oldest first. */
  public static List<PrintJob> printedJobs() {
    drainStartedServices();
    synchronized (EngineServices.class) {
      return new ArrayList<PrintJob>(sPrinted);
    }
  }

  /** The printer the job was sent to, null when the engine was left to choose. */
  public static synchronized Printer printerOf(PrintJob job) {
    return sPrinterOf.get(job);
  }

  public static int cashDrawerOpens() {
    drainStartedServices();
    synchronized (EngineServices.class) {
      return sDrawerOpens;
    }
  }

  static synchronized void recordPrinted(PrintJob job, Printer printer) {
    sPrinted.add(job);
    if (printer != null) {
      sPrinterOf.put(job, printer);
    }
  }

  /**
   * Takes the engine's print and cash-drawer intents out of Robolectric's started services (the
   * other started intents stay) and runs them.
   */
  static void drainStartedServices() {
    List<Intent> mine = new ArrayList<Intent>();
    ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
    List<Intent.FilterComparison> started = ReflectionHelpers.getField(instrumentation, "startedServices");
    synchronized (started) {
      for (Iterator<Intent.FilterComparison> it = started.iterator(); it.hasNext(); ) {
        Intent intent = it.next().getIntent();
        if (ENGINE_PACKAGE.equals(intent.getPackage()) && (PrintJob.ACTION_PRINT.equals(intent.getAction())
            || CashDrawer.ACTION_OPEN_CASH_DRAWER.equals(intent.getAction()))) {
          mine.add(intent);
          it.remove();
        }
      }
    }
    for (Intent intent : mine) {
      if (CashDrawer.ACTION_OPEN_CASH_DRAWER.equals(intent.getAction())) {
        synchronized (EngineServices.class) {
          sDrawerOpens++;
        }
        continue;
      }
      PrintJob job = intent.getParcelableExtra(PrintJob.EXTRA_PRINT_JOB);
      if (job == null) {
        Log.w(TAG, "print intent without a job: " + intent);
        continue;
      }
      recordPrinted(job, (Printer) intent.getParcelableExtra(PrintJob.EXTRA_PRINTER));
      if (job instanceof StaticOrderPrintJob) {
        StaticOrderPrintJob orderJob = (StaticOrderPrintJob) job;
        if (orderJob.markPrinted && orderJob.order != null && sOrders != null) {
          sOrders.markPrinted(orderJob.order.getId(), orderJob.itemIds);
        }
      }
    }
  }

  // ---- shared helpers of the services

  static Application app() {
    return sApp;
  }

  static ContentResolver resolver() {
    return sApp.getContentResolver();
  }

  /** The merchant account the engine installer added, or null before it is there. */
  static Account account() {
    return sApp != null ? CloverAccount.getAccount(sApp) : null;
  }

  /** uri with the account parameters the engine's providers take (none while no account exists). */
  static Uri withAccount(Uri uri) {
    Account account = account();
    if (account == null) {
      return uri;
    }
    return uri.buildUpon().appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type).build();
  }
}
