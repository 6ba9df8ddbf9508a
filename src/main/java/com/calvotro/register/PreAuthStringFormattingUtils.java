/*
 * Builds the localized pre-auth confirmation and success strings, formatting amounts with
 * CurrencyUtils for the given currency.
 */
package com.calvotro.register;

import android.content.Context;

import com.calvotro.common.base.PaymentCardWrapper;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.CardType;
import com.calvotro.core.api.payments.PaymentCardHelper;

import java.util.Currency;

public class PreAuthStringFormattingUtils {

    public static String getPreAuthAmountConfirmationMessage(Context context, Currency preAuthCurrency, long preAuthAmount){
        String preAuthAmountString = CurrencyUtils.longToAmountString(preAuthCurrency, preAuthAmount);
        return context.getString(R.string.pre_auth, preAuthAmountString);
    }

    public static String getPreAuthSuccessMessage(Context context, Currency preAuthCurrency, ReadCardResult preAuthCard, long preAuthAmount){
        // The card read result is wrapped once. The wrapper supplies both the first six digits for
        // the type name and the last four shown in the message.
        PaymentCardWrapper preAuthWrapper = PaymentCardWrapper.createFromEncryptedSwipeResult(preAuthCard);
        String preAuthAmountString = CurrencyUtils.longToAmountString(preAuthCurrency, preAuthAmount);
        String cardTypeName = getCardTypeName(preAuthWrapper);
        return context.getString(R.string.pre_auth_success, preAuthAmountString, cardTypeName, preAuthWrapper.getLast4());
    }

    private static String getCardTypeName(PaymentCardWrapper card){
        // The card type is looked up from the first six digits. MC is spelled out as MASTERCARD,
        // and any other type shows its enum name with each underscore turned into a space.
        CardType cardType = PaymentCardHelper.getCardType(card.getFirst6());
        return (cardType == CardType.MC)?"MASTERCARD":cardType.toString().replace('_', ' ');
    }
}
