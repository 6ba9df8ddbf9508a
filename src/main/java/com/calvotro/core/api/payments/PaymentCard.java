/*
 * Mutable holder for the card data captured with a payment: card function and holder name, token,
 * expiry, first and last digits, raw and masked track data, entry flags, address fields, and
 * terminal data. Boolean flags default to false, and strings and objects default to null until
 * set.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.api.terminal.TerminalGroupData;
import com.calvotro.core.api.terminal.fd40.TransactionData;

public class PaymentCard {
	public CardFunction cardFunction;
	public String       cardholderName;
	public String       uniqueToken;
	public boolean      encrypted;
	public String       exp;
	public String       first4;
	public boolean      isAuth;
	public boolean      isFallback;
	public boolean      isPrepaid;
	public String       last4;
	public boolean      manualEntered;
	public String       zip;
	public String       cvv;

	/**
	 * Raw track data sits beside the masked track fields, so a caller can fill either set.
	 */
	public String track2;
	public String transactionNo;

	public String maskedTrack1;
	public String maskedTrack2;
	public String maskedTrack3;

  public String deviceSerial;
  public String swipeStatus;
  public String track1;
  public String track3;
  public boolean qrCode;

	public String firstName;
	public String lastName;
	public String pan;
	public String streetAddress;
	public String countryCode;
	public boolean async;

	public String dukptSerial;
	public TerminalGroupData terminalGroupData;
	public TransactionData transactionData;

    public String fingerprint;
}
