/*
 * Callbacks, one per payment choice, for an implementer to receive the option that was selected.
 */
package com.calvotro.register.interfaces;

import com.calvotro.core.MerchantTenderWrapper;

public interface PaymentOptionsInterface {
    void cashOptionSelected(MerchantTenderWrapper merchantTenderWrapper);

    void manualCardOptionSelected();

    void checkOptionSelected(MerchantTenderWrapper merchantTenderWrapper);

    /**
     * Also carries a custom tender id, a reference number and an external payment id.
     */
    void externalPaymentOptionSelected(MerchantTenderWrapper merchantTenderWrapper, String customTenderId, Long refNum, String externalPaymentId);
}
