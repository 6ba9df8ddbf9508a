/*
 * Lists an order's manual-refund credits, one row each, with buttons to print the credit receipt,
 * send it by text or email, or open a web receipt. Each button starts its action for that credit's
 * id and then finishes the host activity. The print button is enabled only when the printer
 * connector reports that a receipt printer is set. It is disabled on service or connection
 * failure.
 */
package com.calvotro.register.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.BaseOrderActivity;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.register.R;
import com.calvotro.register.activities.SMSorEmailReceiptActivity;
import com.calvotro.register.activities.WebReceiptActivity;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Credit;

import java.util.List;

public class PrintReceiptCreditsAdapter extends ArrayAdapter<Credit> {

  /**
   * Supplies strings, merchant currency, the printer connector, printing and finish for every row.
   */
  final BaseOrderActivity mActivity;
  /**
   * Passed unchanged as the flag of each print job.
   */
  final int mFlags;
  /**
   * Its id goes to the text and email screens, and the whole order goes into the print job.
   */
  private final Order mOrder;

  public PrintReceiptCreditsAdapter(Context context, int resource, BaseOrderActivity activity,
      int flags, Order order, List<Credit> objects) {
    super(context, resource, objects);

    mActivity = activity;
    mFlags = flags;
    mOrder = order;
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.print_receipts_transaction_button_row, parent, false);
      holder = new ViewHolder();

      holder.header = (TextView) convertView.findViewById(R.id.printReceiptsHeaderText);
      holder.printReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentReceiptButton);
      holder.txtReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentTxtButton);
      holder.emailReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentEmailButton);
      holder.webReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentWebButton);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    final Credit c = getItem(pos);
    // Captured as a final local so each row's click listeners act on that row's credit.
    final String creditId = c.getId();
    // Header reads as the manual-refund label, the amount in the merchant's currency, then the
    // card type and last four digits.
    holder.header.setText(mActivity.getString(R.string.L_register_Manual_Refund)
        + ": " + CurrencyUtils.longToAmountString(mActivity.getMerchant().getCurrency(), c.getAmount().longValue()) + " " + OrderUtils.getTypeAndLastFour(c));
    // The literal "Print" fills the first slot of the shared "send X receipt" string, next to the
    // refund label.
    holder.printReceipt.setText(mActivity.getString(R.string.receiptSendXReceipt, "Print", mActivity.getString(R.string.L_register_Manual_Refund)));
    holder.printReceipt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        PrintJob pj = new StaticCreditPrintJob.Builder().creditId(creditId).order(mOrder).flag(mFlags).build();
        mActivity.print(pj);
        // The activity is finished right after the print request is handed off.
        mActivity.finish();
      }
    });

    // Looked up by the name "printer" and cast. A new check is issued on every bind, and the
    // answer arrives through the callback.
    final PrinterConnector printerConnector = (PrinterConnector) mActivity.getConnector("printer");
    printerConnector.isPrinterSet(Category.RECEIPT, new PrinterConnector.PrinterCallback<Boolean>() {
      @Override
      public void onServiceSuccess(Boolean result, ResultStatus status) {
        super.onServiceSuccess(result, status);
        // The answer depends only on the receipt category, not on the credit, so a callback
        // landing after the row was recycled still sets a correct state.
        holder.printReceipt.setEnabled(result);
      }

      @Override
      public void onServiceFailure(ResultStatus status) {
        super.onServiceFailure(status);
        holder.printReceipt.setEnabled(false);
      }

      @Override
      public void onServiceConnectionFailure() {
        super.onServiceConnectionFailure();
        holder.printReceipt.setEnabled(false);
      }
    });

    holder.txtReceipt.setText(mActivity.getString(R.string.receiptSendXReceipt, "Text Message", mActivity.getString(R.string.L_register_Manual_Refund)));
    holder.txtReceipt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String orderId = mOrder.getId();
        SMSorEmailReceiptActivity.startForCreditSMS(PrintReceiptCreditsAdapter.this.getContext(), orderId, creditId);
        mActivity.finish();
      }
    });

    holder.emailReceipt.setText(mActivity.getString(R.string.receiptSendXReceipt, "Email", mActivity.getString(R.string.L_register_Manual_Refund)));
    holder.emailReceipt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String orderId = mOrder.getId();
        SMSorEmailReceiptActivity.startForCreditEmail(PrintReceiptCreditsAdapter.this.getContext(), orderId, creditId);
        mActivity.finish();
      }
    });

    holder.webReceipt.setText(mActivity.getString(R.string.receiptSendXReceipt, "Web", mActivity.getString(R.string.L_register_Manual_Refund)));
    holder.webReceipt.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only the credit id is passed here, unlike the text and email paths, which also send the
        // order id.
        WebReceiptActivity.showCredit(getContext(), creditId);
        mActivity.finish();
      }
    });

    return convertView;
  }

  /**
   * Caches the header and four buttons of an inflated row so rebinding skips the view lookups.
   */
  static class ViewHolder {
    TextView header;
    Button printReceipt;
    Button txtReceipt;
    Button emailReceipt;
    Button webReceipt;
  }

}
