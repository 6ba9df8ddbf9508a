/*
 * Shows a cancellable dialog listing the payments from the arguments; each row shows the amount,
 * and either the card type and last four digits or the tender label. Tapping a row hands that
 * Payment to the registered listener. The arguments must carry "payments" and "currency", and the
 * listener must be set before the dialog is created, because onCreateDialog is the only place it
 * is attached.
 */
package com.calvotro.common2.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.R;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class PaymentsDialogFragment extends DialogFragment {
    private static final String TAG = PaymentsDialogFragment.class.getSimpleName();
    /**
     * Kept only as a field, not in the arguments.
     */
    private ItemOnClickListener onClickListener;

    public interface ItemOnClickListener {
        public void onClick(Payment payment);
    }

    public void setOnClickListener(ItemOnClickListener listener) {
        onClickListener = listener;
    }

    public ArrayList<Payment> getArgPayments() {
        return getArguments().getParcelableArrayList("payments");
    }

    public Currency getCurrency() {
        return (Currency) getArguments().getSerializable("currency");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_payments, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.select_payment)
            .setView(v)
            .setCancelable(true)
            .create();

        final ListView paymentList = (ListView)v.findViewById(R.id.payment_list);
        paymentList.setAdapter(new PaymentListAdapter(getArgPayments()));
        // Without a listener the rows still show but taps do nothing.
        if(onClickListener != null) {
            paymentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Looks up the tapped payment by its position in the adapter.
                    onClickListener.onClick(((PaymentListAdapter) paymentList.getAdapter()).getItem(i));
                }
            });
        }

        return dialog;
    }

    /**
     * Serves the payment list from the arguments to the list view, one row per payment.
     */
    private class PaymentListAdapter extends BaseAdapter {
        private List<Payment> payments;

        public PaymentListAdapter(List<Payment> payments) {
            this.payments = payments;
        }

        @Override
        public int getCount() {
            return payments.size();
        }

        @Override
        public Payment getItem(int i) {
            return payments.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            View rv = contentView;
            // Reuses a recycled row when one is passed in and inflates a new one otherwise.
            if(rv == null) {
                rv = getActivity().getLayoutInflater().inflate(R.layout.dialog_payments_row, null);
            }
            Payment p = this.getItem(i);

            TextView paymentAmount = (TextView)rv.findViewById(R.id.payment_amount);
            // The amount is formatted with the currency from the arguments, read again for each
            // row.
            paymentAmount.setText(CurrencyUtils.longToAmountString(getCurrency(), p.getAmount()));

            TextView paymentDetail = (TextView)rv.findViewById(R.id.payment_detail);
            TextView paymentType = (TextView)rv.findViewById(R.id.payment_type);
            // Both branches set the detail view's visibility, because a recycled row still has the
            // state left by the previous payment.
            if (p.isNotNullCardTransaction()) {
                paymentType.setText(p.getCardTransaction().getCardType().name());
                paymentDetail.setVisibility(View.VISIBLE);
                paymentDetail.setText(p.getCardTransaction().getLast4());
            }
            else {
                paymentDetail.setVisibility(View.GONE);
                paymentType.setText(p.getTender().getLabel());
            }

            return rv;
        }
    }
}
