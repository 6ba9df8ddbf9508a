package com.calvotro.common2.payments;

/**
 * The private constructor blocks instances. StationSwiping uses this class as its log tag.
 */
public class PaymentUtils {
    private PaymentUtils() {
    }

    /**
     * A payment can be voided unless it failed or has already been (partly) refunded.
     */
    public static boolean isVoidAllowed(com.calvotro.sdk.v3.payments.Payment payment) {
        if (payment == null || payment.getResult() == com.calvotro.sdk.v3.payments.Result.FAIL) {
            return false;
        }
        return !(payment.isNotNullRefunds() && !payment.getRefunds().isEmpty());
    }
}
