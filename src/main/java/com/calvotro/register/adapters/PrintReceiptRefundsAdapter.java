/*
 * Lists an order's refunds as rows, each headed by the refunded amount in the merchant's currency
 * and the tender label of the payment the refund came from, with print, text message, email and
 * web receipt buttons. The tender label comes from the full payment, which is looked up in the
 * order by the refund's payment id when the row is bound. Each button starts its action and then
 * finishes the hosting activity, and the print button's enabled state follows the same receipt
 * printer query as payment rows.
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
import com.calvotro.sdk.v3.payments.Refund;

import java.util.List;

/**
 * Refund counterpart of the payments adapter, using the same row layout and button ids. The print
 * job is addressed by the id of the payment the refund belongs to; text, email and web by the
 * refund id.
 */
public class PrintReceiptRefundsAdapter extends ArrayAdapter<Refund> {
  /**
   * Host activity that supplies currency, strings, printer connector and print call; every button
   * finishes it.
   */
  final BaseOrderActivity mActivity;
  /**
   * Base print flags; the print button adds the refund flag on top of these.
   */
  final int mFlags;
  /**
   * Order holding the refunded payments; it is searched for each row's tender, and its id goes to
   * the text and email screens.
   */
  private final Order mOrder;

  public PrintReceiptRefundsAdapter(Context context, int textViewResourceId,
                                    BaseOrderActivity activity, int flags, Order order,
                                    List<Refund> refundList) {
    super(context, textViewResourceId, refundList);
    mActivity = activity;
    mFlags = flags;
    mOrder = order;
  }


  /**
   * Same view cache as the payments adapter uses, stored in the row tag.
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

    // Inflate only when there is no recycled row; a recycled row's tag must already hold its
    // holder.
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


    // Final copy captured by the listeners and the printer callback.
    final ViewHolder holder = h;

    final Refund refund = getItem(pos);
    // The refund's payment reference; its id drives the print job of this row.
    final String paymentId = refund.getPayment().getId();
    // Full payment found in mOrder by the refund's payment id, used here only for the tender label
    // in the header.
    final Payment payment = OrderUtils.getPaymentById(mOrder, refund.getPayment().getId());


    // The header is register_refund_amount filled with the formatted refund amount joined to the
    // tender label by a space; unlike payment rows, the label sits inside the format argument and
    // no tip is added.
    holder.header.setText(
        getContext().getString(R.string.register_refund_amount,
            CurrencyUtils.longToAmountString(mActivity.getMerchant().getCurrency(),
                refund.getAmount()) + " " + payment.getTender().getLabel()));
    // Each button label is the receiptSendXReceipt string with the channel name and "Refund" as
    // its two arguments.
    holder.printReceipt
        .setText(mActivity.getString(R.string.receiptSendXReceipt, "Print", "Refund"));
    holder.printReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Same job as a payment receipt, except that flag is called a second time with
        // FLAG_REFUND after mFlags. The payments adapter never makes that call.
        PrintJob pj = new StaticPaymentPrintJob.Builder().paymentId(paymentId).order(mOrder)
            .flag(mFlags)
            .flag(PrintJob.FLAG_REFUND)
            .build();
        mActivity.print(pj);
        mActivity.finish();
      }
    });
    // The receipt printer query is repeated on each bind: a true answer enables print, and false
    // or any service or connection failure disables it.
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

    holder.txtReceipt
        .setText(mActivity.getString(R.string.receiptSendXReceipt, "Text Message", "Refund"));
    holder.txtReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String orderId = mOrder.getId();
        // Text and email get the order id with the refund id, not the payment id used for
        // printing.
        SMSorEmailReceiptActivity.startForRefundSMS(getContext(), orderId, refund.getId());
        mActivity.finish();
      }
    });
    holder.emailReceipt
        .setText(mActivity.getString(R.string.receiptSendXReceipt, "Email", "Refund"));
    holder.emailReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String orderId = mOrder.getId();
        // Same pair of ids as the text button, sent to the email variant of the screen.
        SMSorEmailReceiptActivity.startForRefundEmail(getContext(), orderId, refund.getId());
        mActivity.finish();
      }
    });
    holder.webReceipt
        .setText(mActivity.getString(R.string.receiptSendXReceipt, "Web", "Refund"));
    holder.webReceipt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The web receipt needs only the refund id.
        WebReceiptActivity.showRefund(getContext(), refund.getId());

        // Closes the chooser right after starting the web screen, as every other button does.
        mActivity.finish();
      }
    });

    return convertView;
  }
}
