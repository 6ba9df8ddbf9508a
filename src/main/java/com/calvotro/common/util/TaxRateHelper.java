/*
 * Builds TaxRate objects from the inventory content provider's tax-rate rows for the device's
 * current account. Both queries map each row through taxRateFromCursor. Each closes its cursor in
 * a finally block, so the cursor is released even when mapping a row throws. The default rates can
 * be summed into one combined rate, and an untaxed item gets a single zero rate instead of
 * provider rows.
 */
package com.calvotro.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.provider.InventoryContract;
import com.calvotro.sdk.util.CloverAccount;

import java.util.ArrayList;
import java.util.List;

public class TaxRateHelper {

    /**
     * Reads only the row the cursor is on, so the caller must position it first. is_default is
     * stored as an integer, and only the value 1 maps to true.
     */
    public static TaxRate taxRateFromCursor(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("uuid"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Long rate = cursor.getLong(cursor.getColumnIndex("rate"));
        Integer def = cursor.getInt(cursor.getColumnIndex("is_default"));
        return new TaxRate(
                id,
                name,
                rate,
                (def == 1),
                false
        );
    }

    /**
     * Selects rows whose is_default is 1. The result is an empty list, never null, when the
     * provider returns no cursor or zero rows.
     */
    public static List<TaxRate> getDefaultTaxRates(Context context) {
        List<TaxRate> taxRates = new ArrayList<>();
        Uri uri = InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    null,
                    "is_default=?",
                    new String[]{"1"},
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    taxRates.add(taxRateFromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taxRates;
    }

    public static Long getDefaultTaxRate(Context context) {
        // The list from getDefaultTaxRates is never null, so the sum is 0 rather than null when no
        // default rate exists.
        return sumTaxRates(getDefaultTaxRates(context));
    }

    /**
     * A null list gives null and an empty list gives 0; otherwise the rates are simply added, e.g.
     * 700 and 250 give 950.
     */
    public static Long sumTaxRates(List<TaxRate> taxRates) {
        Long rate = null;
        if (taxRates != null) {
            rate = 0L;
            for (TaxRate tr : taxRates) {
                rate += tr.rate;
            }
        }
        return rate;
    }

    /**
     * The tax rates set on one item: the tax-rate rows the inventory provider links to the item
     * (selection on item_uuid). An empty list, never null, when there are none.
     */
    public static List<TaxRate> getTaxRatesForItem(Context context, String itemId) {
        List<TaxRate> taxRates = new ArrayList<>();
        // A null id returns an empty list without querying the provider.
        if (itemId == null) {
            return taxRates;
        }
        Uri uri = InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, "item_uuid=?", new String[]{itemId}, null);
            // No row-count check is needed here: on an empty cursor moveToFirst fails and
            // isAfterLast is already true, so the loop body does not run.
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    taxRates.add(taxRateFromCursor(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return taxRates;
    }

    /** The rates of an untaxed item: one zero rate marked as no tax applied. */
    public static List<TaxRate> getTaxRatesFoNoTax(Context context) {
        List<TaxRate> taxRates = new ArrayList<>();
        // A new list is built on every call, so a caller can change it without affecting other
        // callers.
        taxRates.add(new TaxRate(com.calvotro.core.api.taxrates.TaxRates.NO_TAX_APPLIED,
                com.calvotro.core.api.taxrates.TaxRates.NO_TAX_APPLIED, 0L, false, false));
        return taxRates;
    }
}
