/*
 * Lists an order's payments on the receipt screen, each row showing the amount, a card
 * description, a header and print, void and reject-signature actions. Voided status, printing and
 * the void dialog are delegated to the host PrintReceiptActivity. For card payments that need an
 * on-screen signature, the signature loads in the background from the payment device, falling back
 * to the local signature cache. Each row's tag holds its payment, so a signature that arrives
 * after the row was recycled for another payment is dropped.
 */
package com.calvotro.common2.orders;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.R;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.SignatureView2;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.DeclineReason;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.common2.signature.SignatureCache;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class PaymentsAdapter extends BaseAdapter {
  /**
   * Filled by copying the list passed to the constructor, so later changes to the caller's list do
   * not reach the adapter.
   */
  private List<Payment> payments = new ArrayList<Payment>();
  private PrintReceiptActivity activity;
  private PaymentDevice paymentDevice;
  
  private Currency currency;
  
  public PaymentsAdapter(PrintReceiptActivity activity, List<Payment> payments, Currency currency) {
    this.activity = activity;
    this.payments = new ArrayList<Payment>();
    this.payments.addAll(payments);
    this.currency = currency;
    this.paymentDevice = PaymentDevice.getDefault(activity);
  }
    
  @Override
  public int getCount()
  {
    return payments.size();
  }
  
  @Override
  public Payment getItem(int position)
  {
    return payments.get(position);
  }
  
  @Override
  public long getItemId(int position)
  {
    // Every row reports id 0.
    return 0;
  }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    final View view;
    if(convertView==null){
        view = LayoutInflater.from(activity).inflate(R.layout.item_receipt_payment, null);
    }else{
        view = convertView;
    }
    
    
    final Payment payment = getItem(position);
    // The tag marks which payment this row currently shows; the async signature callback compares
    // against it.
    view.setTag(payment);
    TextView paymentAmount = (TextView) view.findViewById(R.id.payment_amount);
    paymentAmount.setText(OrderUtils.getAmountForReceipt(payment, currency));
    // Voided rows swap the action buttons for a void label and strike through the amount; other
    // rows restore the buttons, since a recycled row may have been voided before.
    if (activity.isPaymentVoided(payment)) {
      setVoidState(view);
    } else {
      view.findViewById(R.id.void_label).setVisibility(View.GONE);
      view.findViewById(R.id.reject_signature).setVisibility(View.VISIBLE);
      view.findViewById(R.id.void_payment).setVisibility(View.VISIBLE);
    }

    view.findViewById(R.id.print_receipt).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        // A voided payment prints a decline receipt with reason VOID, and only if a print job can
        // be built; otherwise a customer receipt is printed.
        if (activity.isPaymentVoided(payment)) {
          PrintJob pj = PrintReceiptActivity.getDeclinePrintJob(activity, payment, DeclineReason.VOID);
          if (pj != null) {
            activity.print(pj);
          }
        } else {
          activity.handlePrint(payment, PrintJob.FLAG_CUSTOMER);
        }
      }
    });
    
    view.findViewById(R.id.void_payment).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        voidPayment(payment, view);
      }
    });
    
    // Rejecting a signature goes through the same void flow as the void button.
    view.findViewById(R.id.reject_signature).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        voidPayment(payment, view);

      } 
    });
        
    // Clears the signature section, description and header first, because a recycled row may still
    // show another payment's values.
    view.findViewById(R.id.signature_section).setVisibility(View.GONE);
    ((TextView)view.findViewById(R.id.payment_description)).setText("");
    ((TextView)view.findViewById(R.id.payment_header)).setText("");
    
    if(payment.getCardTransaction()!=null) {
    	((TextView)view.findViewById(R.id.payment_description)).setText(activity.getString(R.string.space_separated_items,
          payment.getCardTransaction().getCardType(),
          payment.getCardTransaction().getLast4()));
      
      // The header numbers payments from 1; for example, position 2 shows payment 3, with the
      // cardholder name added when there is one.
      if(TextUtils.isEmpty(payment.getCardTransaction().getCardholderName())) {
    	((TextView)view.findViewById(R.id.payment_header)).setText(activity.getString(R.string.payment_header, position+1));
      }
      else {
        ((TextView)view.findViewById(R.id.payment_header)).setText(activity.getString(R.string.payment_header_with_name, position+1, payment.getCardTransaction().getCardholderName()));
      }
           
      CvmResult cvmResult = OrderUtils.getCvmResultEnum(payment.getCardTransaction());
      if(cvmResult!=null) {
    	  
        Clover clover = activity.getClover();
        Order order = activity.getOrder();
        long amount = payment.getAmount();
        // A null tip counts as 0. For example, an amount of 1000 with a tip of 150 passes 1150 to
        // the signature helper.
        long tipAmount = payment.getTipAmount() == null ? 0 : payment.getTipAmount();
        SignatureHelperV3 signatureHelper = new SignatureHelperV3(clover, order, amount+tipAmount, cvmResult, 0);
        
        // The signature is shown only when one is required and it is not a paper signature.
        boolean requiresSignature = signatureHelper.isRequiresSignature() && 
                                    !signatureHelper.isRequiresOnPaperSignature();
        if(requiresSignature) {
      	  view.findViewById(R.id.signature_section).setVisibility(View.VISIBLE);
          final SignatureView2 signatureView = (SignatureView2)view.findViewById(R.id.payment_signature);
          signatureView.setVisibility(View.VISIBLE);
          signatureView.setLeftAligned(true);
          // Disabled so that the view only displays the signature and can't be drawn on.
          signatureView.setEnabled(false);
          signatureView.setExpand(true);
          signatureView.setPaintColor(activity.getResources().getColor(R.color.black_100));

          ConnectorSafeAsyncTask<Void, Void, Signature2> task = new ConnectorSafeAsyncTask<Void, Void, Signature2>(activity) {

            @Override
            protected Signature2 doInBackground(Void... params) {
              Signature2 result = null;
              
              // Try to use the API to get the signature
              if(paymentDevice != null) {
                result = paymentDevice.getSignatureForPayment(activity, payment.getId());
              }
              
              // If we got nothing, try to use the signature cache
              if (null == result) {
                SignatureCache sigCache = SignatureCache.getInstance(activity);
                result = sigCache.get(payment.getId());
              }
              
              return result;
            }

            @Override
            protected void onSafePostExecute(Signature2 result) {
              // Skips the update if the row was recycled for a different payment while the lookup
              // ran.
              if (view.getTag() != null && view.getTag().equals(payment)) {
                final SignatureView2 signatureView = (SignatureView2)view.findViewById(R.id.payment_signature);
                if (null != result) {
                  signatureView.setSignature(result);
                } else {
                  // INVISIBLE rather than GONE keeps the signature area's space when nothing was
                  // found.
                  signatureView.setVisibility(View.INVISIBLE);
                }
              }
            }

          };
          task.execute();
      		
        }
      }
    }
    return view;
  }
  
  /**
   * Shared by the void and reject-signature buttons. The Runnable given to showVoid switches this
   * row to the voided state when the activity runs it.
   */
  protected void voidPayment(Payment payment, final View view) {
    activity.showVoid(payment, VoidReason.USER_CANCEL, new Runnable() {
      @Override
      public void run() {
        setVoidState(view);
      }
    });
  }
  
  /**
   * Hides the void and reject actions and shows the void label. It strikes through whatever amount
   * text is currently displayed, so the amount must be set before this runs.
   */
  protected void setVoidState(View view) {
    TextView paymentAmount = (TextView) view.findViewById(R.id.payment_amount);
    view.findViewById(R.id.void_payment).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.reject_signature).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.void_label).setVisibility(View.VISIBLE);
    String amountText = paymentAmount.getText().toString();
    SpannableString spannableString = new SpannableString(amountText);
    spannableString.setSpan(new StrikethroughSpan(), 0, amountText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    paymentAmount.setText(spannableString);
  }
}
