/*
 * Holds the options for launching the pay activity, built through Builder, and turns them into an
 * Intent with action com.calvotro.intent.action.PAY through toIntent(). As a Parcelable it writes
 * and reads its five fields in a fixed order, so writeToParcel and the Parcel constructor must be
 * changed together.
 */
package com.calvotro.common2;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.cardreader.ReadCardResult;

/**
 * A wrapper class around the data options that the pay activity accepts: {@link com.calvotro.common.cardreader.ReadCardResult},
 * {@link CardMethod}, orderId.
 */
public final class PayActivityIntent implements Parcelable {
    public static final Creator<PayActivityIntent> CREATOR = new Creator<PayActivityIntent>() {
        @Override
        public PayActivityIntent createFromParcel(final Parcel source) {
            return new PayActivityIntent(source);
        }

        @Override
        public PayActivityIntent[] newArray(final int size) {
            return new PayActivityIntent[size];
        }
    };

    public final String orderId;
    public final String txType;
    public final boolean obeyAutoLogout;
    public final ReadCardResult cardResult;
    public final CardMethod lastUsedCardMethod;

    private PayActivityIntent(final String orderId,
                              final String txType,
                              final boolean obeyAutoLogout,
                              final ReadCardResult readCardResult,
                              final CardMethod lastUsedCardMethod) {
        this.orderId = orderId;
        this.txType = txType;
        this.obeyAutoLogout = obeyAutoLogout;
        this.cardResult = readCardResult;
        this.lastUsedCardMethod = lastUsedCardMethod;
    }

    /**
     * A card result takes precedence: when cardResult is set, lastUsedCardMethod is not added at
     * all, and otherwise the method is sent by name, such as "INSERT".
     */
    public Intent toIntent() {
        final Intent payIntent = new Intent("com.calvotro.intent.action.PAY");
        payIntent.putExtra("com.calvotro.intent.extra.ORDER_ID", orderId);
        if (cardResult != null) {
            payIntent.putExtra("readCardResult", cardResult);
        } else if (lastUsedCardMethod != null) {
            payIntent.putExtra("lastUsedCardMethod", lastUsedCardMethod.toString());
        }
        payIntent.putExtra("com.calvotro.intent.extra.OBEY_AUTO_LOGOUT", obeyAutoLogout);
        payIntent.putExtra("clover.intent.extra.TRANSACTION_TYPE", txType);
        return payIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.orderId);
        dest.writeString(this.txType);
        dest.writeByte(obeyAutoLogout ? (byte)1 : (byte)0);
        // ReadCardResult must be Serializable here; a null result is written and read back as
        // null.
        dest.writeSerializable(this.cardResult);
        // The enum is stored as its ordinal, with -1 for null; INSERT is written as 1, so
        // reordering CardMethod changes how existing parcels are read.
        dest.writeInt(this.lastUsedCardMethod == null ? -1 : this.lastUsedCardMethod.ordinal());
    }

    private PayActivityIntent(final Parcel in) {
        this.orderId = in.readString();
        this.txType = in.readString();
        this.obeyAutoLogout = in.readByte() != 0;
        this.cardResult = (ReadCardResult)in.readSerializable();
        final int tmpLastUsedCardMethod = in.readInt();
        // Maps -1 back to null and any other value to the constant at that index.
        this.lastUsedCardMethod = tmpLastUsedCardMethod == -1 ? null : CardMethod.values()[tmpLastUsedCardMethod];
    }

    public static class Builder {
        private String orderId;
        private String txType;
        /**
         * Defaults to true, and Builder has no setter for it, so built instances always carry
         * true; false can only arrive through a parcel.
         */
        private boolean obeyAutoLogout = true;
        private ReadCardResult cardResult;
        private CardMethod lastUsedCardMethod;

        public Builder orderId(final String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder txType(final String txType) {
            this.txType = txType;
            return this;
        }

        public Builder cardResult(final ReadCardResult cardResult) {
            this.cardResult = cardResult;
            return this;
        }

        public Builder lastUsedCardMethod(final CardMethod lastUsedCardMethod) {
            this.lastUsedCardMethod = lastUsedCardMethod;
            return this;
        }

        /**
         * Every field may be null; toIntent still writes orderId and txType as extras even when
         * they are null.
         */
        public PayActivityIntent build() {
            return new PayActivityIntent(orderId, txType, obeyAutoLogout, cardResult, lastUsedCardMethod);
        }
    }

    public enum CardMethod {
        SWIPE, INSERT
    }
}
