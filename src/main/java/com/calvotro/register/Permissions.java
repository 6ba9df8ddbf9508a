/*
 * Holds the string keys for named register permissions, one public static constant per permission.
 * Each of the fifteen constants has a value identical to its own field name, so the key can be
 * read straight from the identifier. Callers pass these strings wherever a permission name is
 * expected, with no lookup or translation table in between.
 */
package com.calvotro.register;

public class Permissions {

    public static final String CLOSE_OUT_PAYMENTS = "CLOSE_OUT_PAYMENTS";
    public static final String ACCESS_MANUAL_TRANSACTION = "ACCESS_MANUAL_TRANSACTION";
    public static final String EDIT_ITEM_DISCOUNTS = "EDIT_ITEM_DISCOUNTS";
    public static final String STATION_SWIPING = "STATION_SWIPING";
    public static final String EDIT_ORDER_DISCOUNTS = "EDIT_ORDER_DISCOUNTS";
    public static final String ADD_CUSTOM_ITEM = "ADD_CUSTOM_ITEM";
    public static final String REFUND_PAYMENTS = "REFUND_PAYMENTS";
    public static final String EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE = "EDIT_PRINTED_ITEM_WITHOUT_OVERRIDE";
    public static final String TURN_ON_OFF_TEST_MODE = "TURN_ON_OFF_TEST_MODE";
    public static final String PERFORM_MANUAL_REFUND = "PERFORM_MANUAL_REFUND";
    public static final String REFUND_EXCHANGE_ITEMS = "REFUND_EXCHANGE_ITEMS";
    public static final String ACCESS_ORDERS = "ACCESS_ORDERS";
    public static final String DELETE_AN_ITEM = "DELETE_AN_ITEM";
    public static final String OPEN_CASH_DRAWER_MANUALLY = "OPEN_CASH_DRAWER_MANUALLY";
    public static final String ADD_CUSTOM_DISCOUNT = "ADD_CUSTOM_DISCOUNT";

}
