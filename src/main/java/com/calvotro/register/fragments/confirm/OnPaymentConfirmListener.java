/*
 * Callback contract the host activity implements to learn whether the user chose pay, pre-auth or
 * cancel for a card read.
 */
package com.calvotro.register.fragments.confirm;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common2.PayActivityIntent;

public interface OnPaymentConfirmListener {
    void onConfirmPay(ReadCardResult readCardResult, PayActivityIntent.CardMethod useLastSwipe);
    void onConfirmPreAuth(ReadCardResult readCardResult);
    void onCancelPay(ReadCardResult readCardResult);
}
