/*
 * Mutable data object for one payment, holding its tender, card, line items, taxable amounts,
 * service charge and currency conversion info. The boxed amounts (cashTendered, tip, tax and
 * cashback) can be null to mean absent, while amount and timestamp are primitives that default to
 * 0.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.List;

public class Payment {
	public String		    id;
	public Long				cashTendered;
	public String			customerId;
	public MerchantTender	merchantTender;
	public PaymentCard		card;
	public List<LineItem>	lineItems;
	public List<TaxableAmountRate> taxableAmounts;
	public long				timestamp;
	public long 			amount;
	public Long 			tipAmount = null;
	public Long 			taxAmount = null;
	public Long              cashbackAmount = null;
	public ServiceChargeAmount serviceChargeAmount;
	public String 			externalPaymentId;
	public String			authorizationCode;
	public DCCInfo          dccInfo;
	
	/**
	 * Links a payment to a line item by id, with a share held as a whole-number long.
	 */
	static public class	LineItem {
		public String	id;
		public String	binName;
		public long		percentage;
	}

	public enum State {
		PAID,
		REFUNDED,
		INITIATED
	}
}
