/*
 * Defines URIs for three tables of the merchants provider. Each comes with a helper that copies
 * CONTENT_URI and appends account_name and account_type query parameters taken from the given
 * Account.
 */
package com.calvotro.provider;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for the com.calvotro.merchants provider, using the same path and account-parameter
 * layout as InventoryContract.
 */
public final class MerchantsContract {

    /**
     * Base for every URI below. The employees, localproperties and service_charge paths each add
     * one segment to it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + "com.calvotro.merchants");

    public static final class Employees implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employees");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class LocalProperties implements BaseColumns {
        /**
         * The path segment is localproperties, written as one word, unlike service_charge.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "localproperties");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }


    public static final class ServiceCharge implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "service_charge");

        /**
         * A null account throws NullPointerException when its name is read. The URI returned is
         * new each call, and CONTENT_URI is never modified.
         */
        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }
}
