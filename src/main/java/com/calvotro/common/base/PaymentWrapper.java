/*
 * Builds and exposes a Payment for one tender. Each constructor gives the payment a fresh base32
 * id and the current time in milliseconds. Its getters feed PaymentRecordWrapper.newInstance.
 * getPaymentCard also rewrites the stored card into a PaymentCardWrapper the first time it is
 * called.
 */
package com.calvotro.common.base;

import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.Ids;

import java.util.List;

public class PaymentWrapper {
	private Payment mPayment;

    public Payment getPayment(){return mPayment;}

    /**
     * Same as the full constructor with no external payment id.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmountRates,
                          PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        this(amount, taxAmount, taxableAmountRates, card, merchantTender, serviceChargeAmount, null);
    }

    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmountRates, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, String externalPaymentId) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.card = card;
        mPayment.taxableAmounts = taxableAmountRates;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.externalPaymentId = externalPaymentId;
        // The timestamp is taken at construction, not at any later state change.
        mPayment.timestamp = System.currentTimeMillis();
    }

    /**
     * Card-less variant: card and externalPaymentId keep whatever defaults Payment gives them.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmountRates,
                          MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.taxableAmounts = taxableAmountRates;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.timestamp = System.currentTimeMillis();
    }
	
	public String getId() {
		return mPayment.id;
	}

    public String getCustomerId() { return mPayment.customerId; }

	public long getAmount() {
		return mPayment.amount;
	}

    public long getTimestamp() { return mPayment.timestamp; }

	/**
	 * Returns a new wrapper around the same tender on every call.
	 */
	public MerchantTenderWrapper getMerchantTender() {
		return new MerchantTenderWrapper(mPayment.merchantTender);
	}

	public PaymentCardWrapper getPaymentCard() {
		// Without a card, the stored payment is left untouched and null is returned.
		if (mPayment.card == null) return null;
		if(!(mPayment.card instanceof PaymentCardWrapper)) {
			// The wrapper replaces the field, so getPayment().card becomes this same wrapper
			// instance for all later readers.
			mPayment.card = new PaymentCardWrapper(mPayment.card);
		}
		return (PaymentCardWrapper) mPayment.card;
	}

    public DCCInfo getDCCInfo() { return (mPayment.dccInfo == null)?null: mPayment.dccInfo;}

	public String getAuthorizationCode() {
		return mPayment.authorizationCode;
	}

	public Long getCashTendered() {
		return mPayment.cashTendered;
	}

    public Long getServiceChangeAmount() {
        // Returns 0L, not null, when the payment has no ServiceChargeAmount object.
        return (mPayment.serviceChargeAmount != null)?mPayment.serviceChargeAmount.amount:0L;
    }

    public String getExternalId() {
        return mPayment.externalPaymentId;
    }

    public List<Payment.LineItem> getLineItems() { return this.mPayment.lineItems; }
}
