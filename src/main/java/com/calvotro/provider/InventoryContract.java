/*
 * Builds the content URIs that clients use to reach the inventory provider's tables, as static
 * constants computed once from AUTHORITY_URI. Most nested classes add a contentUriWithAccount
 * helper. It copies CONTENT_URI through buildUpon and appends the account's name and type as query
 * parameters, which leaves the shared constant unchanged. Three classes, ItemOption, ItemGroup and
 * ItemStock, offer only constant URIs. Every extra URI constant is a sibling path under the
 * authority, not a child of its class's CONTENT_URI.
 */
package com.calvotro.provider;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs for the com.calvotro.inventory provider. Each nested class names one path under
 * AUTHORITY_URI, and BaseColumns supplies the _ID and _COUNT column names.
 */
public final class InventoryContract {

    /**
     * Each URI below adds one path segment to this base, so changing the authority string here
     * changes every constant in the class.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + "com.calvotro.inventory");

    public static final class Item implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item");
        /**
         * A separate top-level path, not a child of CONTENT_URI. contentUriWithAccount never
         * produces an account-scoped form of it.
         */
        public static final Uri MODIFIERS_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifiers_for_item");

        /**
         * Returns a new URI each call, because buildUpon copies the constant into a fresh builder.
         * appendQueryParameter encodes each value, so an account named "a b" of type "t" gives
         * .../item?account_name=a%20b&account_type=t. A null account throws NullPointerException
         * when its name is read.
         */
        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Category implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "category");

        /**
         * Same construction as Item.contentUriWithAccount, applied to the category path.
         */
        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Modifier implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifier");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Group implements BaseColumns {
        /**
         * The path segment is modifier_group, not group. Callers must use this constant rather
         * than build the path from the class name.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifier_group");

        /**
         * Sibling path modifier_group_with_count. The account helper below extends only
         * CONTENT_URI, never this one.
         */
        public static final Uri CONTENT_WITH_COUNT_URI = Uri.withAppendedPath(AUTHORITY_URI, "modifier_group_with_count");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class ItemModifierGroup implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_modifier_group");

        /**
         * A separate path beside item_modifier_group, with no account-scoped variant.
         */
        public static final Uri CONTENT_WITH_NAME_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_modifier_group_with_name");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class TaxRate implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rate");
        /**
         * tax_rates_for_item uses plural rates, unlike the singular tax_rate of CONTENT_URI, so
         * each constant must be used exactly as written.
         */
        public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tax_rates_for_item");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Discount implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "discount");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Tag implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tag");
        /**
         * This and the printer URI below are distinct top-level paths beside tag, and neither has
         * an account-parameter form.
         */
        public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tags_for_item");
        public static final Uri CONTENT_FOR_PRINTERS_URI = Uri.withAppendedPath(AUTHORITY_URI, "tags_for_printer");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class ItemTag implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_tag");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    public static final class Option implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "option");
        public static final Uri CONTENT_FOR_ITEMS_URI = Uri.withAppendedPath(AUTHORITY_URI, "options_for_item");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            builder.appendQueryParameter("account_name", account.name);
            builder.appendQueryParameter("account_type", account.type);
            return builder.build();
        }
    }

    /**
     * Only the base item_option URI is defined here; this class has no account helper.
     */
    public static final class ItemOption implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_option");
    }

    public static final class ItemGroup implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_group");
        /**
         * Path item_groups_and_items, a sibling of item_group under the authority rather than an
         * extension of it.
         */
        public static final Uri CONTENT_URI_AND_ITEMS = Uri.withAppendedPath(AUTHORITY_URI, "item_groups_and_items");

    }

    /**
     * Only the base item_stock URI is defined; this class has no account-parameter helper.
     */
    public static final class ItemStock implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "item_stock");
    }
}
