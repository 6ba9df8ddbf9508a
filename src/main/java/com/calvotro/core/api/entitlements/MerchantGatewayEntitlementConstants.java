/*
 * String names for card types and gateway features, plus single-letter service-type codes.
 * getEntitlementNames lists the recognised names, and the predicates test a given name against
 * single constants or against that list. All comparisons use String.equals, so matching is exact
 * and case-sensitive, and "DINERS CLUB" with its space differs from "DINERS_CLUB".
 */
package com.calvotro.core.api.entitlements;

public class MerchantGatewayEntitlementConstants {
    public static final String MASTERCARD = "MASTERCARD";
    public static final String MAESTRO = "MAESTRO";
    public static final String VISA = "VISA";
    public static final String DISCOVER = "DISCOVER";
    public static final String DINERS_CLUB = "DINERS CLUB";
    public static final String AMEX = "AMEX";
    public static final String JCB = "JCB";
    public static final String AMEX_OB = "AMEX OPT BLUE";
    public static final String EDS = "EDS";
    public static final String TELECHECK = "TELECHECK";
    public static final String PURCHASE_CARD = "PURCHASE CARD";
    public static final String EBT = "EBT";
    public static final String MANUAL_CARD_ENTRY = "MANUAL ENTRY";

    /**
     * These one-letter service-type codes are not part of the entitlement-name list, so
     * isValidEntitlement returns false for them.
     */
    public static final String SERVICE_TYPE_NONE = "N";
    public static final String SERVICE_TYPE_AUTH_ONLY = "A";
    public static final String SERVICE_TYPE_INFO_ONLY = "I";
    public static final String SERVICE_TYPE_DEPOSIT_AUTH = "D";
    public static final String SERVICE_TYPE_MEMO_POST = "M";
    public static final String SERVICE_TYPE_REVERSE_PIP = "R";
    public static final String SERVICE_TYPE_FULL_SERVICE = "F";

    public static final String UNFUNDED_STORED_VALUE = "UNFUNDED STORED VALUE";
    public static final String VOYAGER = "VOYAGER";
    public static final String WRIGHT_EXPRESS = "WRIGHT EXPRESS";
    public static final String SNAP = "SNAP";
    public static final String FLEETCOR = "FLEETCOR";
    public static final String FLEETONE = "FLEETONE";
    public static final String MOTO = "MOTO";
    public static final String CASHBACK = "CASHBACK";

    public static final String MANUAL_REFUND = "MANUAL_REFUND";
    public static final String DCC = "DCC";

    /**
     * Builds a new array on each call, so a caller may change the returned array without affecting
     * later callers; it holds 22 names, and SNAP is not among them.
     */
    public static String[] getEntitlementNames(){
        return new String[] {
                MASTERCARD,
                MAESTRO,
                VISA,
                DISCOVER,
                DINERS_CLUB,
                AMEX,
                JCB,
                AMEX_OB,
                EDS,
                TELECHECK,
                PURCHASE_CARD,
                EBT,
                MANUAL_CARD_ENTRY,
                UNFUNDED_STORED_VALUE,
                VOYAGER,
                WRIGHT_EXPRESS,
                FLEETCOR,
                FLEETONE,
                MOTO,
                CASHBACK,
                MANUAL_REFUND,
                DCC
        };
    }

    public static boolean isFDGiftCard(String entitlementName){
        // Calls equals on the argument, so a null name throws NullPointerException; the two
        // predicates below behave the same way.
        return entitlementName.equals(UNFUNDED_STORED_VALUE);
    }

    public static boolean isPINDebit(String entitlementName){
        return entitlementName.equals(EDS);
    }

    public static boolean isEBT(String entitlementName){
        return entitlementName.equals(EBT);
    }

    public static boolean isValidEntitlement(String entitlementName){
        // Linear scan over a freshly built array; because the loop calls equals on the constant, a
        // null argument returns false instead of throwing.
        for (String name : getEntitlementNames()){
            if (name.equals(entitlementName)){
                return true;
            }
        }
        return false;
    }
}
