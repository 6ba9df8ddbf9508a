/*
 * Pairs a long amount with a Currency in final fields, and Jackson builds it through the annotated
 * constructor from the "amount" and "currency" properties. Two instances are equal when the
 * amounts match and the currency references are identical. toString looks up the
 * java.util.Currency for the currency's string form and lets CurrencyUtils format the amount.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.sdk.Currency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class Money {
    private final long amount;

    private final Currency currency;

    @JsonCreator
    public Money(@JsonProperty("amount")long amount, @JsonProperty("currency") Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Money that = (Money) o;
        return (amount == that.amount) && (currency == that.currency);
    }

    @Override
    public int hashCode() {
        // Folds the long's high half into its low half; for example, amount 2^32 + 1 gives 1 ^ 1
        // in the low bits, so the result starts at 0.
        int result = (int) (amount ^ (amount >>> 32));
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // getInstance throws IllegalArgumentException when the string is not a known currency
        // code, and a null currency fails here with a NullPointerException.
        java.util.Currency cur = java.util.Currency.getInstance(currency.toString());

        return CurrencyUtils.longToAmountString(cur, amount);
    }
}
