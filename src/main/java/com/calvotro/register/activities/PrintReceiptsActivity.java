/*
 * Shows a screen listing an order's payments, refunds and credits, with buttons to print a bill,
 * per-bin guest bills, a gift receipt or an order receipt. Once the base class loads the order,
 * onOrderLoaded calls updateFragments. That method fills the three lists through adapters that
 * receive the printer flags read in onCreate, and starts a background check of which printers are
 * set. The check's result enables the buttons and attaches their handlers. Each handler fetches
 * the order, builds one or more print jobs, prints them and closes the screen.
 */
package com.calvotro.register.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calvotro.common.util.Utils;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.NaturalOrderComparator;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.R;
import com.calvotro.register.adapters.PrintReceiptCreditsAdapter;
import com.calvotro.register.adapters.PrintReceiptPaymentsAdapter;
import com.calvotro.register.adapters.PrintReceiptRefundsAdapter;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticBillPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticGiftReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintReceiptsActivity extends BaseOrderActivity {
  public String TAG = PrintReceiptsActivity.class.getSimpleName();

  private Button printOrderReceipt;
  private Button printGuestBill;
  private Button printBill;
  private Button printGiftReceipt;
  /**
   * Printer flags come from the saved state or the launching intent and default to 0 when absent;
   * they are handed to every list adapter.
   */
  private int mFlags;

  @Override protected boolean isAppCompat() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.print_receipts_activity);
    setTitle(R.string.print);
    // The result is set to OK up front, so the caller sees OK whether the screen ends through Done
    // or through a print action.
    setResult(Activity.RESULT_OK);
    printGuestBill = (Button) findViewById(R.id.print_guest_bills);
    printBill = (Button)findViewById(R.id.print_bill);
    printGiftReceipt = (Button)findViewById(R.id.print_gift);
    printOrderReceipt = (Button)findViewById(R.id.print_order_receipt);

    mFlags = getPrinterFlags(savedInstanceState);

    Button doneButton = (Button) findViewById(R.id.billOrderDoneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected boolean onSetupComplete() {
    boolean result = super.onSetupComplete();
    if (result) {
      // The order receipt button is shown only when the service plan allows order printers. This
      // runs only after the base setup succeeds, so a failed setup leaves the visibility as laid
      // out.
      if (!this.getServicePlan().isShowOrderPrinters()) {
        printOrderReceipt.setVisibility(View.GONE);
      } else {
        printOrderReceipt.setVisibility(View.VISIBLE);
      }
    }
    return result;
  }

  public void updateFragments() {
    doPrinterButtons();
    LinearLayout paymentListView = (LinearLayout) findViewById(R.id.printReceiptsPaymentList);
    List<Payment> payments;
    // A missing list becomes an empty one, so each adapter always gets a list rather than null.
    if(getOrder().isNotNullPayments()) {
      payments = getOrder().getPayments();
    } else {
      payments = new ArrayList<Payment>();
    }
    ListAdapter paymentsListAdapter =
            new PrintReceiptPaymentsAdapter(this, R.id.totalText, this, mFlags, getOrder(), payments);
    Utils.setAdapterForLinearLayout(paymentsListAdapter, paymentListView, null);

    LinearLayout refundListView = (LinearLayout) findViewById(R.id.printReceiptsRefundsList);
    List<Refund> refunds;
    if(getOrder().isNotNullRefunds()) {
      refunds = getOrder().getRefunds();
    } else {
      refunds = new ArrayList<Refund>();
    }
    ListAdapter refundList =
            new PrintReceiptRefundsAdapter(this, R.id.totalText, this, mFlags, getOrder(), refunds);
    Utils.setAdapterForLinearLayout(refundList, refundListView, null);

    LinearLayout creditListView = (LinearLayout) findViewById(R.id.printReceiptsCreditsList);
    List<Credit> credits;
    if(getOrder().isNotNullCredits()) {
      credits = getOrder().getCredits();
    } else {
      credits = new ArrayList<Credit>();
    }
    ListAdapter creditList =
            new PrintReceiptCreditsAdapter(this, R.id.totalText, this, mFlags, getOrder(), credits);
    Utils.setAdapterForLinearLayout(creditList, creditListView, null);

  }
  private void doPrinterButtons() {
    // Asks the printer connector in the background which printer categories are set, then wires up
    // the buttons in onSafePostExecute.
    new ConnectorSafeAsyncTask<Void,Void,Pair<Boolean,Boolean>>(this) {

      @Override
      protected Pair<Boolean,Boolean> doInBackground(Void... params) {
        PrinterConnector printerConnector = (PrinterConnector) getConnector("printer");
        boolean receiptPrinterSet = false;
        boolean orderPrinterSet = false;
        try {
          receiptPrinterSet = printerConnector.isPrinterSet(Category.RECEIPT);
          orderPrinterSet = printerConnector.isPrinterSet(Category.ORDER);
        } catch (Exception eception) {
          eception.printStackTrace();
        }
        return new Pair<Boolean, Boolean>(receiptPrinterSet, orderPrinterSet);
      }

      @Override
      protected void onSafePostExecute(Pair<Boolean,Boolean> printerSet) {
        boolean receiptPrinterSet = printerSet.first;
        boolean orderPrinterSet = printerSet.second;

        // Guest bills apply only to orders that use bins, so the button is hidden otherwise. The
        // bill, gift and guest buttons depend on the receipt printer, and the order button depends
        // on the order printer.
        printGuestBill.setVisibility(OrderUtils.isBins(getOrder()) ? View.VISIBLE : View.GONE);
        printGuestBill.setEnabled(receiptPrinterSet);
        printGuestBill.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handlePrintGuestBills();
          }
        });

        printBill.setEnabled(receiptPrinterSet);
        printBill.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handlePrintBill();
          }
        });

        printGiftReceipt.setEnabled(receiptPrinterSet);
        printGiftReceipt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handlePrintGift();
          }
        });

        printOrderReceipt.setEnabled(orderPrinterSet);
        printOrderReceipt.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            handlePrintOrder();
          }
        });
      }
    }.execute();
  }

  void handlePrintBill() {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override public void run(Order order) {
        // Collects every line item id so the bill covers the whole order; an order with no line
        // items yields an empty list.
        ArrayList<String> itemIds = new ArrayList<String>();

        if (order.isNotEmptyLineItems()) {
          for (LineItem li : order.getLineItems()) {
            itemIds.add(li.getId());
          }
        }

        // The flag is FLAG_REISSUE when all listed items are already printed, else FLAG_NONE.
        int printedFlag = OrderUtils.isAllItemsPrinted(order, itemIds) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;

        // Whether items get marked as printed follows the receipt properties rather than being
        // fixed.
        PrintJob pj = new StaticBillPrintJob.Builder().itemIds(itemIds)
                .markPrinted(clover.getReceiptProperties().isMarkItemsPrintedWhenPrintingBill())
                .order(order).flag(printedFlag).build();
        print(pj);
        // Closing right after printing returns to the caller with the OK result set in onCreate.
        finish();
      }
    });
  }

  void handlePrintGuestBills() {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override public void run(Order order) {

        // Group line item ids by bin name
        Map<String, ArrayList<String>> binNamesToIds = new HashMap<String, ArrayList<String>>();
        // Items without a bin name are left off every guest bill. For example, items A and B in
        // bin "Guest 2" and item C in "Guest 10" give two id lists.
        for (LineItem li : order.getLineItems()) {
          if (!TextUtils.isEmpty(li.getBinName())) {
            ArrayList<String> itemIds;
            if (binNamesToIds.containsKey(li.getBinName())) {
              itemIds = binNamesToIds.get(li.getBinName());
            } else {
              itemIds = new ArrayList<String>();
              binNamesToIds.put(li.getBinName(), itemIds);
            }
            itemIds.add(li.getId());
          }
        }

        // Create print jobs in bin name order
        List<String> binNames = new ArrayList<String>(binNamesToIds.keySet());
        // Natural ordering puts "Guest 2" before "Guest 10", where plain string ordering would
        // not.
        Collections.sort(binNames, new NaturalOrderComparator());
        for (String binName : binNames) {
          // The reissue flag is decided per bin, so a bin whose items were all printed already is
          // marked as a reprint while the other bins print normally.
          int printedFlag =
                  OrderUtils.isAllItemsPrinted(order,binNamesToIds.get(binName)) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
          PrintJob pj = new StaticBillPrintJob.Builder().binName(binName).markPrinted(clover.getReceiptProperties().isMarkItemsPrintedWhenPrintingBill()).itemIds(binNamesToIds.get(binName)).order(order).flag(printedFlag).build();
          print(pj);
        }
        finish();
      }
    });
  }

  void handlePrintOrder() {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override public void run(Order order) {
        // When order receipts are printed manually, the line item print activity opens for the
        // order category instead of printing here; either way this screen then closes.
        if(clover.getReceiptProperties().shouldPrintOrderReceiptManually()) {
          LineItemPrintActivity.start(PrintReceiptsActivity.this, order.getId(), Category.ORDER);
        } else {
          int printedFlag = OrderUtils.isAllItemsPrinted(order, null) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
          // Unlike bills, order receipts always mark their items as printed.
          PrintJob pj = new StaticOrderPrintJob.Builder().markPrinted(true).order(order)
                  .flag(printedFlag).build();
          print(pj);
        }
        finish();
      }
    });
  }

  void handlePrintGift() {
    getOrderAndRun(new OrderSafeRunnable() {
      @Override public void run(Order order) {
        PrintJob pj = new StaticGiftReceiptPrintJob.Builder().order(order).flag(2).build();
        print(pj);
        finish();
      }
    });
  }


  int getPrinterFlags(Bundle savedInstanceState) {
    Integer flags = null;
    // A saved state wins only when it holds the flags key; otherwise the intent is read.
    if (savedInstanceState != null
            && savedInstanceState.containsKey("com.calvotro.intent.extra.PRINTER_FLAGS")) {
      flags = savedInstanceState.getInt("com.calvotro.intent.extra.PRINTER_FLAGS",
              0);
    }
    // Without a saved key the intent extra is used, which defaults to 0 when the extra is missing.
    if (flags == null) {
      flags = getIntent().getIntExtra("com.calvotro.intent.extra.PRINTER_FLAGS",
              0);
    }
    if (flags == null) {
      flags = 0;
    }
    return flags;
  }

  @Override
  protected void onOrderLoaded(Order order) {
    // Each load rebuilds the lists and reruns the printer check, so the screen reflects the order
    // as it was last loaded.
    updateFragments();
  }
}
