package com.calvotro.common2.payments;

/**
 * The private constructor blocks instances. StationSwiping uses this class as its log tag.
 */
public class PaymentUtils {
    private PaymentUtils() {
    }

}
