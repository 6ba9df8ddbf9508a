/*
 * Turns a merchant's list of enabled service-plan modules into boolean feature flags. The
 * constructor sets the flags from the list, and each getter reports one of them. Every getter
 * returns false whenever testRegisterLiteMode is true, whatever the plan enables.
 */
package com.calvotro.common.merchant;

import java.util.List;

public class ServicePlanFeatures {

    private boolean showCombineOrders;
    private boolean showPerUnitItems;
    private boolean showFastPayButtons;
    private boolean showItemVariants;
    private boolean showItemAttributesAndOptions;
    private boolean showItemCost;
    private boolean showAddAuthToOrder;
    private boolean showOrderPrinters;
    private boolean showItemAlternateName;
    private boolean showServiceCharges;
    private boolean showCustomModifiers;
    private boolean showItemModifiers;
    private boolean showOrderTypes;
    private boolean showExchangeItems;
    private boolean testRegisterLiteMode;

    /**
     * All flags start false and are only ever set to true, so duplicates in the list are harmless
     * and an empty list leaves every feature off. Modules without a case here are ignored, and a
     * null list throws NullPointerException from the loop. One module can turn on several flags;
     * for example, ITEM_VARIANTS enables variants, attributes and options, and item cost.
     */
    public ServicePlanFeatures(List<com.calvotro.sdk.v1.merchant.Module> servicePlanFeatures) {
        for (com.calvotro.sdk.v1.merchant.Module servicePlanFeature : servicePlanFeatures) {
            switch (servicePlanFeature) {
                // Bar tab management turns on both the fast-pay buttons and adding an
                // authorization to an order.
                case BAR_TAB_MANAGEMENT:
                    showFastPayButtons = true;
                    showAddAuthToOrder = true;
                    break;
                // Order printers also turn on the item alternate name.
                case ORDER_PRINTERS:
                    showOrderPrinters = true;
                    showItemAlternateName = true;
                    break;
                case WEIGH_PER_UNIT_ITEMS:
                    showPerUnitItems = true;
                    break;
                case COMBINE_ASSIGN_ORDERS:
                    showCombineOrders = true;
                    break;
                case ITEM_VARIANTS:
                    showItemVariants = true;
                    showItemAttributesAndOptions = true;
                    showItemCost = true;
                    break;
                case SERVICE_CHARGES:
                    showServiceCharges = true;
                    break;
                // Item modifiers turns on both the custom and the regular modifier flags.
                case ITEM_MODIFIERS:
                    showCustomModifiers = true;
                    showItemModifiers = true;
                    break;
                case ORDER_TYPES:
                    showOrderTypes = true;
                    break;
                case ITEM_EXCHANGES:
                    showExchangeItems = true;
                    break;

            }
        }
    }

    /**
     * As in every getter below, lite mode overrides the plan. With testRegisterLiteMode true this
     * returns false even when SERVICE_CHARGES was in the list.
     */
    public boolean isShowServiceCharges() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showServiceCharges;
        }
    }

    public boolean isShowOrderTypes() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showOrderTypes;
        }
    }

    public boolean isShowFastPayButtons() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showFastPayButtons;
        }
    }

    public boolean isShowCustomModifiers() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showCustomModifiers;
        }
    }

    public boolean isShowOrderPrinters() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showOrderPrinters;
        }
    }

    public boolean isShowItemVariants() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showItemVariants;
        }
    }

    public boolean isShowPerUnitItems() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showPerUnitItems;
        }
    }

    public boolean isShowAddAuthToOrder() {
        if (testRegisterLiteMode) {
            return false;
        } else {
            return showAddAuthToOrder;
        }
    }
}
