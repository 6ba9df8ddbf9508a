/*
 * Builds the confirmation dialog shown after a card read, offering pay, pre-auth and cancel for
 * the stored card result. newInstance packs the card result, both enable flags, the last-swipe
 * method and both amounts into the fragment arguments. onCreateDialog reads them back, labels each
 * button with its formatted amount and wires each click to the base class's confirm or cancel
 * path, which closes the dialog and notifies the host activity. The enable flags then decide which
 * buttons stay visible.
 */
package com.calvotro.register.fragments.confirm;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.PayActivityIntent;
import com.calvotro.register.R;

public class SwipeConfirmDialogFragment extends PaymentTypeConfirmDialogFragment {

    public static SwipeConfirmDialogFragment newInstance(ReadCardResult readCardResult, PayActivityIntent.CardMethod useLastSwipe, boolean isEnablePay, boolean isEnablePreAuth, long preAuthAmount, long paymentAmount) {
        Bundle args = new Bundle();
        args.putSerializable("readCardResult", readCardResult);
        args.putBoolean( "isPayEnabled",      isEnablePay);
        args.putBoolean("isPreAuthEnabled", isEnablePreAuth);
        if (useLastSwipe != null) {
            // The enum is stored by name and restored with valueOf in onCreateDialog; when it is
            // null the key is left out and the dialog passes null on to onConfirmPay.
            args.putString( "useLastSwipe",       useLastSwipe.toString());
        }
        args.putLong("preAuthAmount", preAuthAmount);
        args.putLong("paymentAmount", paymentAmount);
        SwipeConfirmDialogFragment f = new SwipeConfirmDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_confirm_pay, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dlg = builder.setView(dialogView).create();
        dlg.setTitle(getString(R.string.pay_confirm));
        // With outside touches ignored, the dialog can be left only through one of its three
        // buttons or the back key.
        dlg.setCanceledOnTouchOutside(false);
        final Bundle args = getArguments();

        final ReadCardResult readCardResult = (ReadCardResult) args.getSerializable("readCardResult");
        boolean isPayEnabled = args.getBoolean("isPayEnabled");
        boolean isPreAuthEnabled = args.getBoolean("isPreAuthEnabled");
        final String lastUsedMethodStr = args.getString("useLastSwipe");
        final PayActivityIntent.CardMethod lastUsedCardMethod = lastUsedMethodStr == null ? null : PayActivityIntent.CardMethod.valueOf(lastUsedMethodStr);
        final long preAuthAmount = args.getLong("preAuthAmount");
        final long payAmount = args.getLong("paymentAmount");

        Button btnPreAuth = (Button) dialogView.findViewById(R.id.pre_auth);
        Button btnPay = (Button) dialogView.findViewById(R.id.pay);

        // The pre-auth label uses the merchant currency from the base class, while the pay label
        // below gets its currency from CurrencyUtils.getCurrency.
        btnPreAuth.setText(getFormattedAuthMessage(preAuthAmount));
        btnPreAuth.setOnClickListener(v -> confirmPreAuth(dlg, readCardResult));

        btnPay.setText(getString(R.string.pay_amount, CurrencyUtils.longToAmountString(CurrencyUtils.getCurrency(getActivity()), payAmount)));
        btnPay.setOnClickListener(v -> confirmPay(dlg, readCardResult, lastUsedCardMethod));

        dialogView.findViewById(R.id.cancel).setOnClickListener(v -> cancel(dlg, readCardResult));

        // Only two flag combinations change the layout: pay off with pre-auth on hides pay and
        // restyles pre-auth as the green main button, and pay on with pre-auth off hides pre-auth.
        // When both flags are true or both are false, both buttons stay shown.
        if (!isPayEnabled && isPreAuthEnabled) {
            btnPreAuth.setBackground(getResources().getDrawable(R.drawable.btn_green_bg));
            btnPreAuth.setTextColor(getResources().getColor(R.color.base_button_text_color_selector));

            btnPay.setVisibility(View.GONE);
        } else if (isPayEnabled && !isPreAuthEnabled) {
            btnPreAuth.setVisibility(View.GONE);
        }
        return dlg;
    }

}
