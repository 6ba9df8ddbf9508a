/*
 * Copies a PaymentWrapper's payment into a new PaymentRecord and holds that record for later
 * changes and reads. newInstance copies the plain fields first. When the payment has a card, it
 * copies card fields and flattens optional transaction data into a string map named extra. It then
 * copies DCC info into a fresh DCCInfo and copies the service charge. After construction, setState
 * is the only method that changes the held record, and getTypeAndLastFour reads the card fields
 * that newInstance filled in.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.sdk.v3.employees.Employee;

import java.util.HashMap;

public class PaymentRecordWrapper {
	/**
	 * The same instance is returned by getPaymentRecord and changed by setState, so anyone holding
	 * the record sees later state changes.
	 */
	private PaymentRecord mPaymentRecord;
	
	/**
	 * Keeps the given record as is, with no copy.
	 */
	public PaymentRecordWrapper(PaymentRecord paymentRecord) {
		mPaymentRecord = paymentRecord;
	}
	
	public PaymentRecord getPaymentRecord() {
		return mPaymentRecord;
	}

    /**
     * activeEmployee must be non-null, because its id is read before delegating.
     */
    public static PaymentRecordWrapper newInstance(PaymentWrapper payment, Employee activeEmployee) {
        return newInstance(payment, activeEmployee.getId());
    }

	public static PaymentRecordWrapper newInstance(PaymentWrapper payment, String employeeId) {
		PaymentRecordWrapper w = new PaymentRecordWrapper(new PaymentRecord());
		// The list fields (lineItems, taxableAmounts) are assigned by reference, so the record and
		// the payment share the same list objects.
		w.mPaymentRecord.id = payment.getId();
		w.mPaymentRecord.customerId = payment.getCustomerId();
		w.mPaymentRecord.employeeId = employeeId;
		w.mPaymentRecord.amount = payment.getAmount();
		w.mPaymentRecord.timestamp = payment.getTimestamp();
		// getMerchantTender builds a new MerchantTenderWrapper on each call, and this line unwraps
		// it straight back to the underlying MerchantTender.
		w.mPaymentRecord.merchantTender = payment.getMerchantTender().getMerchantTender();
		w.mPaymentRecord.authorizationCode = payment.getAuthorizationCode();
		w.mPaymentRecord.cashTendered = payment.getCashTendered();
		w.mPaymentRecord.lineItems = payment.getLineItems();
		w.mPaymentRecord.externalPaymentId = payment.getExternalId();
		w.mPaymentRecord.tipAmount = payment.getPayment().tipAmount;
		w.mPaymentRecord.taxAmount = payment.getPayment().taxAmount;
		w.mPaymentRecord.taxableAmounts = payment.getPayment().taxableAmounts;
        // The first getPaymentCard call replaces the payment's own card field with a
        // PaymentCardWrapper, so this block also changes the source payment, and every later call
        // returns that same wrapper.
        if(payment.getPaymentCard() != null) {
            w.mPaymentRecord.card = new PaymentRecord.Card();
            // Only the last four digits are stored in maskedPan, which is what getTypeAndLastFour
            // later prints.
            w.mPaymentRecord.card.maskedPan  = payment.getPaymentCard().getLast4();
            // The card type is derived from the first six digits only.
            w.mPaymentRecord.card.type = PaymentCardHelper.getCardType(payment.getPaymentCard().getFirst6());
            // Three independent groups follow: CVM data, ger fields and mac. Each group creates
            // extra lazily on its own, because any of them may be the first to need the map.
            if(payment.getPaymentCard().transactionData != null) {
                if(payment.getPaymentCard().transactionData.cvmResult != null) {
                    w.mPaymentRecord.card.cvmResult = payment.getPaymentCard().transactionData.cvmResult.name();
                    if(w.mPaymentRecord.card.extra == null) {
                        w.mPaymentRecord.card.extra = new HashMap<String, String>();
                    }
                    // cvmResult is kept both as a typed field (the enum name) and as a string
                    // entry in extra.
                    w.mPaymentRecord.card.extra.put("cvmResult", w.mPaymentRecord.card.cvmResult);
                    // The offline spending amount, application id and label are only read when a
                    // CVM result exists. Each one is added to extra only when it is non-null.
                    w.mPaymentRecord.card.availableOfflineSpendingAmount = payment.getPaymentCard().transactionData.availableOfflineSpendingAmount;
                    if(w.mPaymentRecord.card.availableOfflineSpendingAmount != null) {
                        w.mPaymentRecord.card.extra.put("availableOfflineSpendingAmount", w.mPaymentRecord.card.availableOfflineSpendingAmount.toString());
                    }
                    w.mPaymentRecord.card.applicationIdentifier = payment.getPaymentCard().transactionData.iccApplicationIdentifierCard;
                    if(w.mPaymentRecord.card.applicationIdentifier != null) {
                        w.mPaymentRecord.card.extra.put("applicationIdentifier", w.mPaymentRecord.card.applicationIdentifier);
                    }
                    w.mPaymentRecord.card.applicationLabel = payment.getPaymentCard().transactionData.iccApplicationLabel;
                    if(w.mPaymentRecord.card.applicationLabel != null) {
                        w.mPaymentRecord.card.extra.put("applicationLabel", w.mPaymentRecord.card.applicationLabel);
                    }
                }
                // None of the ger-prefixed values are copied unless gerTerminalID is present; the
                // other ger fields are then added one by one, skipping nulls.
                if(payment.getPaymentCard().transactionData.gerTerminalID != null) {
                    if(w.mPaymentRecord.card.extra == null) {
                        w.mPaymentRecord.card.extra = new HashMap<String, String>();
                    }
                    w.mPaymentRecord.card.extra.put("gerTerminalID", payment.getPaymentCard().transactionData.gerTerminalID);

                    if(payment.getPaymentCard().transactionData.gerReceiptType != null) {
                        w.mPaymentRecord.card.extra.put("gerReceiptType", payment.getPaymentCard().transactionData.gerReceiptType);
                    }
                    if(payment.getPaymentCard().transactionData.gerCardPan != null) {
                        w.mPaymentRecord.card.extra.put("gerCardPan", payment.getPaymentCard().transactionData.gerCardPan);
                    }
                    if(payment.getPaymentCard().transactionData.gerCardSeqNumber != null) {
                        w.mPaymentRecord.card.extra.put("gerCardSeqNumber", payment.getPaymentCard().transactionData.gerCardSeqNumber);
                    }
                    if(payment.getPaymentCard().transactionData.gerConfigMerchantId != null) {
                        w.mPaymentRecord.card.extra.put("gerConfigMerchantId", payment.getPaymentCard().transactionData.gerConfigMerchantId);
                    }
                    if(payment.getPaymentCard().transactionData.gerConfigProductLabel != null) {
                        w.mPaymentRecord.card.extra.put("gerConfigProductLabel", payment.getPaymentCard().transactionData.gerConfigProductLabel);
                    }
                    if(payment.getPaymentCard().transactionData.gerCustomerPaymentDOL != null) {
                        w.mPaymentRecord.card.extra.put("gerCustomerPaymentDOL", payment.getPaymentCard().transactionData.gerCustomerPaymentDOL);
                    }
                    if(payment.getPaymentCard().transactionData.gerExpirationDate != null) {
                        w.mPaymentRecord.card.extra.put("gerExpirationDate", payment.getPaymentCard().transactionData.gerExpirationDate);
                    }
                    if(payment.getPaymentCard().transactionData.gerHostResponseAidParBMP53 != null) {
                        w.mPaymentRecord.card.extra.put("gerHostResponseAidParBMP53", payment.getPaymentCard().transactionData.gerHostResponseAidParBMP53);
                    }
                    if(payment.getPaymentCard().transactionData.gerHostResponsePrintDataBM60 != null) {
                        w.mPaymentRecord.card.extra.put("gerHostResponsePrintDataBM60", payment.getPaymentCard().transactionData.gerHostResponsePrintDataBM60);
                    }
                    if(payment.getPaymentCard().transactionData.gerMerchantPaymentDOL != null) {
                        w.mPaymentRecord.card.extra.put("gerMerchantPaymentDOL", payment.getPaymentCard().transactionData.gerMerchantPaymentDOL);
                    }
                    if(payment.getPaymentCard().transactionData.gerOldTraceNumber != null) {
                        w.mPaymentRecord.card.extra.put("gerOldTraceNumber", payment.getPaymentCard().transactionData.gerOldTraceNumber);
                    }
                    if(payment.getPaymentCard().transactionData.gerReceiptNumber != null) {
                        w.mPaymentRecord.card.extra.put("gerReceiptNumber", payment.getPaymentCard().transactionData.gerReceiptNumber);
                    }
                    if(payment.getPaymentCard().transactionData.gerTerminalID != null) {
                        w.mPaymentRecord.card.extra.put("gerTerminalID", payment.getPaymentCard().transactionData.gerTerminalID);
                    }
                    if(payment.getPaymentCard().transactionData.gerTraceNumber != null) {
                        w.mPaymentRecord.card.extra.put("gerTraceNumber", payment.getPaymentCard().transactionData.gerTraceNumber);
                    }
                    if(payment.getPaymentCard().transactionData.gerTransactionType != null) {
                        w.mPaymentRecord.card.extra.put("gerTransactionType", payment.getPaymentCard().transactionData.gerTransactionType);
                    }
                    if(payment.getPaymentCard().transactionData.gerTxDate != null) {
                        w.mPaymentRecord.card.extra.put("gerTxDate", payment.getPaymentCard().transactionData.gerTxDate);
                    }
                    if(payment.getPaymentCard().transactionData.gerTxTime != null) {
                        w.mPaymentRecord.card.extra.put("gerTxTime", payment.getPaymentCard().transactionData.gerTxTime);
                    }
                }
                // macKsn is only recorded alongside a mac; a macKsn without a mac is dropped.
                if(payment.getPaymentCard().transactionData.mac != null) {
                    if(w.mPaymentRecord.card.extra == null) {
                        w.mPaymentRecord.card.extra = new HashMap<String, String>();
                    }
                    w.mPaymentRecord.card.extra.put("mac", payment.getPaymentCard().transactionData.mac);
                    if(payment.getPaymentCard().transactionData.macKsn != null) {
                        w.mPaymentRecord.card.extra.put("macKsn", payment.getPaymentCard().transactionData.macKsn);
                    }
                }
            }
            // payment.getPayment().card is the wrapper installed by getPaymentCard above. These
            // two values are copied whenever a card exists, even without transaction data.
            w.mPaymentRecord.card.isAuth = payment.getPayment().card.isAuth;
            w.mPaymentRecord.card.transactionNo = payment.getPayment().card.transactionNo;
		}
        // getDCCInfo returns the payment's own DCCInfo, so building a new one field by field keeps
        // the record from sharing that object.
        if(payment.getDCCInfo() != null) {
            w.mPaymentRecord.dccInfo = new DCCInfo();
            w.mPaymentRecord.dccInfo.inquiryRateId = payment.getDCCInfo().inquiryRateId;
            w.mPaymentRecord.dccInfo.dccApplied = payment.getDCCInfo().dccApplied;
            w.mPaymentRecord.dccInfo.foreignCurrencyCode = payment.getDCCInfo().foreignCurrencyCode;
            w.mPaymentRecord.dccInfo.foreignAmount = payment.getDCCInfo().foreignAmount;
            w.mPaymentRecord.dccInfo.exchangeRate = payment.getDCCInfo().exchangeRate;
            w.mPaymentRecord.dccInfo.marginRatePercentage = payment.getDCCInfo().marginRatePercentage;
            w.mPaymentRecord.dccInfo.exchangeRateSourceName = payment.getDCCInfo().exchangeRateSourceName;
        }
        // getServiceChangeAmount returns 0L rather than null when the payment has no
        // ServiceChargeAmount, so this branch also runs in that case and copies a null reference.
        if(payment.getServiceChangeAmount() != null) {
            w.mPaymentRecord.serviceChargeAmount = payment.getPayment().serviceChargeAmount;
        }
        return w;
	}

    /**
     * Changes the held record in place; the record returned earlier by getPaymentRecord reflects
     * the new state.
     */
    public void setState(Payment.State state) {
        mPaymentRecord.state = state;
    }


    /** "<card type> <last four>" of the payment's card, or null without a card. */
    public String getTypeAndLastFour() {
        PaymentRecord.Card card = mPaymentRecord.card;
        if (card == null || card.type == null || card.maskedPan == null) {
            return null;
        }
        return card.type.name() + " " + card.maskedPan;
    }
}
