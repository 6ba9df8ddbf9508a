/*
 * Plain holder for the currency conversion details attached to a Payment; every field is boxed and
 * stays null unless set.
 */
package com.calvotro.core.api.dcc;

public class DCCInfo {

	public Double         exchangeRate;
	public Boolean        dccApplied;
	public String         foreignCurrencyCode;
	public Long           inquiryRateId;
	public Long           foreignAmount;
	public String         exchangeRateSourceName;
	public String         exchangeRateSourceTimeStamp;
	public String         marginRatePercentage;

	}
