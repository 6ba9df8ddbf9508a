/*
 * Builds one list row per payment of an order, each headed by the payment's total with tip in the
 * merchant's currency plus its type and last four digits, and offering print, text message, email
 * and web receipt buttons. Every button acts on the payment id captured when the row is bound,
 * then finishes the hosting activity, so one tap both starts the receipt and leaves the screen.
 * The print button is enabled or disabled by asking the activity's printer connector whether a
 * receipt printer is set.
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
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

public class PrintReceiptPaymentsAdapter extends ArrayAdapter<Payment> {
  /**
   * Hosting activity that supplies the merchant currency, strings, printer connector and print
   * call, and that every button closes.
   */
  final BaseOrderActivity mActivity;
  /**
   * Flags copied unchanged into each print job the print button builds.
   */
  final int mFlags;
  /**
   * Order handed to the print job, and whose id goes with the payment id to the text and email
   * screens.
   */
  final Order mOrder;

  public PrintReceiptPaymentsAdapter(Context context, int textViewResourceId,
                                     BaseOrderActivity activity, int flags, Order order,
                                     List<Payment> objects) {
    super(context, textViewResourceId, objects);
    mActivity = activity;
    mFlags = flags;
    mOrder = order;
  }


  /**
   * Caches the row's views in the row's tag, so a recycled row skips the findViewById lookups.
   */
  static class ViewHolder {
    TextView header;
    Button printReceipt;
    Button txtReceipt;
    Button emailReceipt;
    Button webReceipt;
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {

    ViewHolder h;

    // A row is inflated only when no recycled view is offered; otherwise the holder stored in its
    // tag is reused, so every row this adapter makes must carry that tag.
    if (convertView == null) {
      LayoutInflater inflater
          = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater
          .inflate(R.layout.print_receipts_transaction_button_row, parent, false);

      h = new ViewHolder();
      h.header = (TextView) convertView.findViewById(R.id.printReceiptsHeaderText);
      h.printReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentReceiptButton);
      h.txtReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentTxtButton);
      h.emailReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentEmailButton);
      h.webReceipt = (Button) convertView.findViewById(R.id.printReceiptsPaymentWebButton);

      convertView.setTag(h);
    } else {
      h = (ViewHolder) convertView.getTag();
    }

    // Final copy so the click listeners and the printer callback below can capture the holder.
    final ViewHolder holder = h;

    final Payment payment = getItem(pos);
    final String paymentId = payment.getId();

    // The header is the register_payment_amount string filled with the tipped amount, followed by
    // a space and the type-and-last-four text appended outside the format call.
    holder.header.setText(
        getContext().getString(R.string.register_payment_amount,
            CurrencyUtils.longToAmountString(mActivity.getMerchant().getCurrency(),
                OrderUtils.amountWithTip(payment)))
            + " " + OrderUtils.getTypeAndLastFour(payment));

    holder.printReceipt.setText(
        mActivity.getString(R.string.receiptSendXReceipt, "Print", "Payment"));
    holder.printReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The receipt job is keyed by this row's payment id and the whole order, with the
        // adapter's flags and nothing more.
        PrintJob pj = new StaticPaymentPrintJob.Builder().paymentId(paymentId).order(mOrder)
            .flag(mFlags)
            .build();
        mActivity.print(pj);

        // Closes the chooser right after handing the job to the activity.
        mActivity.finish();
      }
    });
    // The enabled state is set only from these callbacks, on every bind: a true answer enables
    // printing, while false or any service or connection failure disables it.
    PrinterConnector printerConnector = (PrinterConnector) mActivity.getConnector("printer");
    printerConnector.isPrinterSet(Category.RECEIPT, new PrinterConnector.PrinterCallback<Boolean>() {
      @Override
      public void onServiceSuccess(Boolean result, ResultStatus status) {
        super.onServiceSuccess(result, status);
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

    holder.txtReceipt.setText(
        mActivity.getString(R.string.receiptSendXReceipt, "Text Message", "Payment"));
    holder.txtReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String orderId = mOrder.getId();
        // Text and email screens need both the order id and the payment id; the web receipt takes
        // the payment id alone.
        SMSorEmailReceiptActivity.startForPaymentSMS(getContext(), orderId, paymentId);
        mActivity.finish();
      }
    });

    holder.emailReceipt.setText(
        mActivity.getString(R.string.receiptSendXReceipt, "Email", "Payment"));
    holder.emailReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String orderId = mOrder.getId();
        SMSorEmailReceiptActivity.startForPaymentEmail(getContext(), orderId, paymentId);
        mActivity.finish();
      }
    });

    holder.webReceipt.setText(
        mActivity.getString(R.string.receiptSendXReceipt, "Web", "Payment"));
    holder.webReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Only the payment id identifies the web receipt.
        WebReceiptActivity.showPayment(getContext(), paymentId);

        mActivity.finish();
      }
    });

    return convertView;
  }
}
