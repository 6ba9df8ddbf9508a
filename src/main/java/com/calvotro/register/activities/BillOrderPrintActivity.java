/*
 * Shows the print choices for a loaded order: one bill for all line items, a separate bill for
 * each bin when the order has bins, and a route to order-printer printing handled by another
 * activity. Buttons are wired in onOrderLoaded. The bill and print-order buttons are then enabled
 * or disabled by two asynchronous printer checks made through the "printer" connector. Each bill
 * action builds StaticBillPrintJob objects, passes them to print and finishes the activity.
 */
package com.calvotro.register.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.calvotro.common.appcompat.ScreenUtils;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.R;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticBillPrintJob;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillOrderPrintActivity extends BaseOrderActivity {
  @Override
  protected boolean isAppCompat() {
    return true;
  }

  @Override
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.bill_order_print_activity);
    // The result is set to OK before any button is used, so leaving through the done button, which
    // only finishes, also returns OK to the caller.
    setResult(RESULT_OK);

    getSupportActionBar().setHomeAsUpIndicator(ScreenUtils.getActionBarArrowBackIcon(this));
    setTitle(R.string.print_button);
  }

  @Override
  protected void onOrderLoaded(final Order order) {
    // The listener captures the order passed to this method, so a click prints that order object.
    final Button printBill = (Button) findViewById(R.id.billOrderPrintBillButton);
    printBill.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Item ids are collected when the button is clicked; an order with no line items gives an
        // empty list, which is still passed to the job.
        ArrayList<String> itemIds = new ArrayList<>();
        if (order.isNotEmptyLineItems()) {
          for (LineItem lineItem : order.getLineItems()) {
            itemIds.add(lineItem.getId());
          }
        }
        // The flag is FLAG_REISSUE only when every item on this bill is already marked printed,
        // and FLAG_NONE otherwise.
        int flag = OrderUtils.isAllItemsPrinted(order, itemIds) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
        // markPrinted comes from the receipt properties' setting for marking items printed when a
        // bill is printed.
        PrintJob pj =
            new StaticBillPrintJob.Builder().itemIds(itemIds).markPrinted(clover.getReceiptProperties().isMarkItemsPrintedWhenPrintingBill()).order(order).flag(flag).build();
        print(pj);
        finish();
      }
    });
    final Button printGuestBills = (Button) findViewById(R.id.billOrderPrintGuestBillsButton);

    // The guest-bills button is shown only when isBins holds for getOrder(); otherwise it is
    // removed from the layout.
    if (OrderUtils.isBins(getOrder())) {
      printGuestBills.setVisibility(View.VISIBLE);
      printGuestBills.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Line item ids are grouped by bin name, and items with a null or empty bin name get no
          // guest bill. Example: A in bin "1", B in bin "2", C in bin "1" and D with no bin give
          // {"1": [A, C], "2": [B]}, so two jobs print.
          Map<String, ArrayList<String>> binNamesToIds = new HashMap<>();
          for (LineItem li : order.getLineItems()) {
            if (!TextUtils.isEmpty(li.getBinName())) {
              ArrayList<String> itemIds;
              if (binNamesToIds.containsKey(li.getBinName())) {
                itemIds = binNamesToIds.get(li.getBinName());
              } else {
                itemIds = new ArrayList<>();
                binNamesToIds.put(li.getBinName(), itemIds);
              }
              itemIds.add(li.getId());
            }
          }

          // HashMap order is unspecified, so guest bills can print in any bin order. The flag is
          // computed per bin, so one bin can be a reissue while another is not.
          for (String binName : binNamesToIds.keySet()) {
            int flag = OrderUtils.isAllItemsPrinted(order, binNamesToIds.get(binName)) ? PrintJob.FLAG_REISSUE : PrintJob.FLAG_NONE;
            PrintJob pj = new StaticBillPrintJob.Builder().binName(binName).itemIds(binNamesToIds.get(binName)).markPrinted(clover.getReceiptProperties().isMarkItemsPrintedWhenPrintingBill()).order(order).flag(flag).build();
            print(pj);
          }
          finish();
        }
      });
    } else {
      printGuestBills.setVisibility(View.GONE);
    }

    // The receipt-printer check alone decides whether printBill is enabled; a service or
    // connection failure disables it. The guest-bills button is not gated by this check.
    final PrinterConnector printerConnector = (PrinterConnector) getConnector("printer");
    printerConnector.isPrinterSet(Category.RECEIPT, new PrinterConnector.PrinterCallback<Boolean>() {
      @Override
      public void onServiceSuccess(Boolean result, ResultStatus status) {
        super.onServiceSuccess(result, status);
        printBill.setEnabled(result);
      }

      @Override
      public void onServiceFailure(ResultStatus status) {
        super.onServiceFailure(status);
        printBill.setEnabled(false);
      }

      @Override
      public void onServiceConnectionFailure() {
        super.onServiceConnectionFailure();
        printBill.setEnabled(false);
      }
    });

    final Button printOrder = (Button) findViewById(R.id.billOrderPrintOrderButton);
    // Every outcome goes through checkAndEnablePrintOrderButton, so the service plan can hide the
    // button whatever the check returns.
    printerConnector.isPrinterSet(Category.ORDER, new PrinterConnector.PrinterCallback<Boolean>() {
      @Override
      public void onServiceSuccess(Boolean result, ResultStatus status) {
        super.onServiceSuccess(result, status);
        checkAndEnablePrintOrderButton(printOrder, result);
      }

      @Override
      public void onServiceFailure(ResultStatus status) {
        super.onServiceFailure(status);
        checkAndEnablePrintOrderButton(printOrder, false);
      }

      @Override
      public void onServiceConnectionFailure() {
        super.onServiceConnectionFailure();
        checkAndEnablePrintOrderButton(printOrder, false);
      }
    });
    printOrder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LineItemPrintActivity.start(BillOrderPrintActivity.this, getOrderId(), Category.ORDER);
        finish();
      }
    });

    Button doneButton = (Button) findViewById(R.id.billOrderDoneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  // Hidden when the service plan doesn't show order printers
  private void checkAndEnablePrintOrderButton(Button button, boolean enabled) {
    // A null servicePlan counts as showing order printers, so the button is made visible and its
    // enabled state follows the check.
    if (servicePlan != null && !servicePlan.isShowOrderPrinters()) {
      button.setVisibility(View.GONE);
    } else {
      button.setVisibility(View.VISIBLE);
      button.setEnabled(enabled);
    }
  }
}
