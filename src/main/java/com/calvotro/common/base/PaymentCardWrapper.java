/*
 * Extends PaymentCard with accessors and three ways to fill the inherited card fields. The
 * field-list constructor strips track sentinel characters from the raw and masked tracks and fixes
 * async and isFallback at false. The copy constructor takes every listed field from an existing
 * card unchanged. createFromEncryptedSwipeResult feeds the field-list constructor from a card
 * reader swipe, using PaymentCardHelper to parse names, expiry and card digits from the masked
 * tracks.
 */
package com.calvotro.common.base;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.payments.PaymentCardHelper;

public class PaymentCardWrapper extends PaymentCard {

    /**
     * Returns the inherited last4 field as it was set by a constructor.
     */
    public String getLast4() {
        return last4;
    }

    public String getFirst6() {
        return first4;
    }

    /**
     * Leaves every inherited field at its default value.
     */
    public PaymentCardWrapper() {};

    public PaymentCardWrapper(String track1,
                              String track2,
                              String track3,
                              boolean encrypted,
                              String maskedTrack1,
                              String maskedTrack2,
                              String maskedTrack3,
                              String uniqueToken,
                              String pan,
                              String firstName,
                              String lastName,
                              String countryCode,
                              String exp,
                              String streetAddress,
                              String zip,
                              String cvv,
                              String last4,
                              String first4,
                              String dukptSerial,
                              String swipeStatus,
                              String fingerprint,
                              String deviceSerial,
                              boolean manualEntered) {

        // Only the six track strings are cleaned; every other string, including the pan and cvv,
        // is stored exactly as passed.
        this.track1 = cleanTrack(track1);
        this.track2 = cleanTrack(track2);
        this.track3 = cleanTrack(track3);

        this.encrypted = encrypted;

        this.maskedTrack1 = cleanTrack(maskedTrack1);
        this.maskedTrack2 = cleanTrack(maskedTrack2);
        this.maskedTrack3 = cleanTrack(maskedTrack3);

        this.uniqueToken = uniqueToken;

        this.pan = pan;
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryCode = countryCode;
        this.exp = exp;
        this.streetAddress = streetAddress;
        this.zip = zip;
        this.cvv = cvv;
        this.last4 = last4;
        this.first4 = first4;
        this.dukptSerial = dukptSerial;
        this.swipeStatus = swipeStatus;
        this.fingerprint = fingerprint;
        this.deviceSerial = deviceSerial;
        this.manualEntered = manualEntered;

        // isAuth, isPrepaid, cardFunction, transactionData, terminalGroupData, qrCode,
        // transactionNo and cardholderName are not set by this constructor.
        this.async = false;
        this.isFallback = false;
    }

    public PaymentCardWrapper(PaymentCard card) {
        // Assigns field by field without cleaning the tracks, so object fields such as
        // transactionData refer to the same objects as in the card.
        this.track1 = card.track1;
        this.track2 = card.track2;
        this.track3 = card.track3;

        this.encrypted = card.encrypted;

        this.maskedTrack1 = card.maskedTrack1;
        this.maskedTrack2 = card.maskedTrack2;
        this.maskedTrack3 = card.maskedTrack3;

        this.uniqueToken = card.uniqueToken;
        
        this.pan = card.pan;
        this.firstName = card.firstName;
        this.lastName = card.lastName;
        this.countryCode = card.countryCode;
        this.exp = card.exp;
        this.streetAddress = card.streetAddress;
        this.zip = card.zip;
        this.cvv = card.cvv;
        this.last4 = card.last4;
        this.first4 = card.first4;
        this.dukptSerial = card.dukptSerial;
        this.swipeStatus = card.swipeStatus;
        this.fingerprint = card.fingerprint;
        this.deviceSerial = card.deviceSerial;
        this.manualEntered = card.manualEntered;

        this.async = card.async;
        this.isFallback = card.isFallback;
        this.isAuth = card.isAuth;
        this.isPrepaid = card.isPrepaid;
        this.cardFunction = card.cardFunction;
        this.transactionData = card.transactionData;
        this.terminalGroupData = card.terminalGroupData;
        this.qrCode = card.qrCode;
        this.transactionNo = card.transactionNo;
        this.cardholderName = card.cardholderName;
    }

    /**
     * Marks the card encrypted and not manually entered, and leaves the pan, country code, street
     * address, zip and cvv null. Names come from maskedTrack1 alone, while expiry and the card
     * digits come from maskedTrack1 and maskedTrack2. The tracks are cleaned by the constructor.
     */
    public static PaymentCardWrapper createFromEncryptedSwipeResult(ReadCardResult swipe) {
        return new PaymentCardWrapper(
                swipe.track1,
                swipe.track2,
                swipe.track3,
                true,
                swipe.maskedTrack1,
                swipe.maskedTrack2,
                swipe.maskedTrack3,
                swipe.token,
                null,
                PaymentCardHelper.getFirstNameFromTrack(swipe.maskedTrack1),
                PaymentCardHelper.getLastNameFromTrack(swipe.maskedTrack1),
                null,
                PaymentCardHelper.getExpirationFromTrack(swipe.maskedTrack1, swipe.maskedTrack2),
                null,
                null,
                null,
                PaymentCardHelper.getLast4FromTrack(swipe.maskedTrack1, swipe.maskedTrack2),
                PaymentCardHelper.getFirst6FromTrack(swipe.maskedTrack1, swipe.maskedTrack2),
                swipe.dukpt,
                swipe.status,
                swipe.fingerprint,
                swipe.serial,
                false
        );
    }

    // Strips the "%B", "?" and ";" track sentinel characters.
    private static String cleanTrack(String track) {
        // Every occurrence is removed, not just the ones at either end; for example, "%BAB;C?"
        // becomes "ABC". A null track is returned as null.
        return track != null ? track.replace("%B", "").replace("?", "").replace(";", "") : track;
    }

    /** "First Last" from the card, either part left out when missing; "" without names. */
    public String getFullName() {
        String first = firstName != null ? firstName.trim() : "";
        String last = lastName != null ? lastName.trim() : "";
        // Example: first name null and last name " Lee " give "" + " " + "Lee", which trims to
        // "Lee".
        return (first + " " + last).trim();
    }
}
