package com.calvotro.sdk;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;

import java.util.List;
import java.util.Locale;

/**
 * Merchant
 * <p>
 * <p>
 * Merchant contains various pieces of information about the merchant.
 */

public interface Merchant {

    /**
     * OnMerchantChangedListener is a callback interface.  To receive notifications when changes are made to
     * a merchant, define a class that implements the Merchant.OnMerchantChangedListener
     * interface, and register it using Merchant.addOnMerchantChangedListener().
     */
    interface OnMerchantChangedListener {
        /**
         * Called with no argument, so the listener must read again whatever merchant properties it
         * cares about.
         */
        void onMerchantPropertiesChanged();

        /**
         * Carries no value; read the new employee with getActiveEmployee().
         */
        void onActiveEmployeeChanged();

        /**
         * Has no argument, unlike the version in OnMerchantChangedListener2, so the listener
         * cannot tell which local property changed.
         */
        void onMerchantLocalPropertiesChanged();
    }

    /**
     *  OnMerchantChangedListener2 is a callback interface.  To receive notifications when changes are made to
     *  a merchant, define a class that implements the OnMerchantChangedListener2
     *  interface, and register it using addOnMerchantChangedListener2().
     *
     *  <h3>example</h3>
     *  <code>
     *      Merchant.OnMerchantChangedListener2 mOnMerchantChangedListener = new Merchant.OnMerchantChangedListener2() {
     *              public void onMerchantPropertiesChanged(Bundle changedProperties) {
     *                  // Handle changed properties
     *              }
     *              public void onActiveEmployeeChanged() {
     *                  // Handle active employee change
     *              }
     *              public void onMerchantLocalPropertiesChanged(Bundle changedLocalProperties) {
     *                  // Handle changed local properties
     *              }
     *      }
     *
     *      merchant.addOnMerchantChangedListener2(mOnMerchantChangedListener);
     *  </code>
     */
    interface OnMerchantChangedListener2 {
        /**
         * Unlike the version in OnMerchantChangedListener, this receives the changed properties,
         * so a listener can act on just those.
         */
        void onMerchantPropertiesChanged(Bundle changedProperties);

        /**
         * Same signature as in OnMerchantChangedListener; there is no Bundle, so read the new
         * employee with getActiveEmployee().
         */
        void onActiveEmployeeChanged();

        /**
         * Local counterpart of onMerchantPropertiesChanged(Bundle), with the changed local
         * properties passed in.
         */
        void onMerchantLocalPropertiesChanged(Bundle changedLocalProperties);
    }

    /**
     * Returned by getConnectionStatus(). UNKNOWN and LIMITED are states of their own, so a check
     * for only CONNECTED or DISCONNECTED leaves two cases unhandled, and a switch over this type
     * needs all four or a default.
     */
    enum ConnectionState {CONNECTED, DISCONNECTED, UNKNOWN, LIMITED}

    boolean isActive();

    boolean setActive();

    String getId();

    /**
     * Listeners added here and through addOnMerchantChangedListener2 are separate kinds, so remove
     * each one with the matching remove method.
     */
    void addOnMerchantChangedListener(OnMerchantChangedListener listener);

    void removeOnMerchantChangedListener(OnMerchantChangedListener listener);

    /* Add an OnMerchantChangedListener2, which receives the changed properties in its callbacks */
    void addOnMerchantChangedListener2(OnMerchantChangedListener2 listener2);

    /* Remove an OnMerchantChangedListener2 */
    void removeOnMerchantChangedListener2(OnMerchantChangedListener2 listener2);

    /**
     * Module here is the com.calvotro.sdk.v1.merchant type, named in full in the signature.
     */
    List<com.calvotro.sdk.v1.merchant.Module> getModules();

    /* Get the account associated with this context */
    Account getAccount();

    /* Get the type of the account */
    String getAccountType();

    /* Get the merchant name */
    String getName();

    /* Get the merchant currency */
    Currency getCurrency();

    /* Get the merchant location name */
    String getLocationName();

    /* Get the merchant location ID */
    String getLocationId();

    /* Returns true if the merchant allows locations */
    boolean isAllowsLocations();

    /* Returns the default address for the merchant */
    String getDefaultAddress();

    /* Returns the merchant's address1 */
    String getAddress1();

    /**
     * The address parts each have a setter, but getDefaultAddress() and getActiveAddress() have
     * none of their own.
     */
    void setAddress1(String address1);

    /* Returns the merchant's address2 */
    String getAddress2();

    void setAddress2(String address2);

    /* Returns the merchant's address3 */
    String getAddress3();

    void setAddress3(String address3);

    /* Returns the merchant's city */
    String getCity();

    void setCity(String city);

    /* Returns the merchant's state */
    String getState();

    void setState(String state);

    /* Returns the merchant's zip */
    String getZip();

    void setZip(String zip);

    /* Returns the merchant's country */
    String getCountry();

    void setCountry(String country);

    /* Returns the merchant's active address */
    String getActiveAddress();

    /* Returns the merchant's phone number */
    String getPhoneNumber();

    /**
     * There is no setter for getActivePhoneNumber(); only this number can be set.
     */
    void setPhoneNumber(String phoneNumber);

    /* Returns the merchant's active phone number */
    String getActivePhoneNumber();

    /* Returns the app billing system of the merchant */
    String getAppBillingSystem();

    /* Returns the merchant gateway */
    MerchantGateway getMerchantGateway();

    /**
     * The gateway's tipping and naked credit flags are boxed and may be unset, while
     * isGatewaySupportsTipping() and the related methods here return plain booleans.
     */
    void setMerchantGateway(MerchantGateway merchantGateway);

    /* Returns true if the merchant has a payment gateway account */
    boolean hasMerchantGateway();

    /* Returns true if card not present payments are enabled */
    boolean isCardNotPresentEnabled();

    void setCardNotPresentEnabled(boolean cardNotPresentEnabled);

    /* Returns the name of the vat */
    String getVatTaxName();

    /* Returns the default order type */
    OrderType getDefaultOrderType();

    /* Returns the order type with the given ID */
    OrderType getOrderType(String orderTypeId);

    /* Returns the merchant's order types */
    List<OrderType> getOrderTypes();

    Orders getOrders();

    /* Returns the current order title type */
    OrderTitle getOrderTitleType();

    /* Returns the (optionally) maximum number of characters to enter as a order title. */
    int getOrderTitleMax();

    /* Returns true if you can delete orders */
    boolean isDeleteOrders();

    void setDeleteOrders(boolean deleteOrders);

    /* returns true if the merchant uses VAT */
    boolean isVat();

    /* returns true if the gateway supports tip adjust */
    boolean isGatewaySupportsTipAdjust();

    /* returns true if gateway supports tipping */
    boolean isGatewaySupportsTipping();

    /* returns true if tipping support is enabled */
    boolean isTipsEnabled();

    /* enables/disables tipping support */
    void setTipsEnabled(boolean tipsEnabled);

    /* returns true if marketing is enabled */
    boolean isMarketingEnabled();

    void setMarketingEnabled(boolean marketingEnabled);

    /* returns the marketing preference text */
    String getMarketingPrefText();

    void setMarketingPrefText(String marketingPrefText);

    /**
     * Returns true if tips should be asked for on the device
     */
    boolean isAskForTipsOnDevice();

    /**
     * Returns true if a signature should be asked for on the device for the given amount
     */
    boolean isAskForSignaturesOnDevice(long amount);

    /**
     * Returns the signature threshold for the given currency
     */
    Long getSignatureThreshold(Currency currency);

    /**
     * Returns information on the merchant's available Tipping suggestions
     */
    List<TipSuggestion> getTipSuggestions();

    /**
     * Returns information on the merchant's available tender types
     */
    List<MerchantTender> getMerchantTenders();

    /**
     * Returns true if naked credit is supported
     */
    boolean supportsNakedCredit();

    /**
     * Returns automatic logout property that determines if user is to be logged out after successfully completing an order
     */
    boolean isAutoLogout();

    /**
     * Returns a string representing the card swiper
     */
    String getCardSwiper();

    /* Returns a boolean that determines if AutoPrint is enabled. When true, it should print the receipt
     * immediately after an order is closed, without displaying the Print Receipt Dialog.
     */
    boolean isAutoPrint();

    /**
     * Gets the token associated with the merchant
     */
    String getToken();

    ConnectionState getConnectionStatus();

    /**
     * Returns true if the merchant resets on reporting time
     */
    boolean getResetOnReportingTime();

    /**
     * See getResetOnReportingTime().
     */
    void setResetOnReportingTime(boolean resetOnReportingTime);

    /**
     * Returns true if the hardware profile only has Magtek bullets, otherwise returns false
     */
    boolean isHardwareProfileOnlyHaveMagtekBullets();

    /**
     * Returns true if the hardware profile only has Star printers, otherwise returns false
     */
    boolean isHardwareProfileOnlyHaveStarPrinters();

    /**
     * Returns true if clock in should be prompted for after log in
     */
    boolean isPromptForClockInAfterLogIn();

    /**
     * Sets whether clock in should be prompted for after log in
     */
    void setPromptForClockInAfterLogIn(boolean promptForClockInAfterLogIn);

    /**
     * Takes no defaultValue, unlike the typed getters below, so the returned Bundle must be
     * checked before use.
     */
    Bundle getBundleLocalProperty(String key);

    void setBundleLocalProperty(String key, Bundle value);

    /**
     * Read a key with the getter matching the type its setter used. defaultValue is what the
     * caller gets back when no value is found.
     */
    String getStringLocalProperty(String key, String defaultValue);

    void setStringLocalProperty(String key, String value);

    boolean getBooleanLocalProperty(String key, boolean defaultValue);

    void setBooleanLocalProperty(String key, boolean value);

    /**
     * int and long have separate accessors, so a value stored with setLongLocalProperty should be
     * read with getLongLocalProperty.
     */
    int getIntegerLocalProperty(String key, int defaultValue);

    void setIntegerLocalProperty(String key, int value);

    long getLongLocalProperty(String key, long defaultValue);

    void setLongLocalProperty(String key, long value);

    /**
     * Returns true if in a test mode
     */
    boolean isTesting();

    /**
     * Write counterpart of isTesting().
     */
    void setTestMode(boolean isTestMode);

    /**
     * Returns Employee with the corresponding ID, or null
     */
    Employee findEmployee(String employeeId);

    /**
     * Returns the Employee with the corresponding ID
     */
    Employee getEmployee(String employeeId);

    /**
     * Returns true if the Merchant has a default Employee
     */
    boolean getHasDefaultEmployee(boolean filterInactiveEmployees);

    /**
     * The Employee currently logged in.
     */
    Employee getActiveEmployee();

    void setActiveEmployee(Employee employee);

    void login();

    void logout();

    /**
     * The Merchant's locale
     */
    Locale getLocale();

    /**
     * The Merchant's timezone
     */
    String getTimeZone();

    String getDeviceId();

    void setLocationName(String name);

    void setLocationId(String locationId);

    boolean isSyncing();

    /**
     * When {@code true}, the user is logged out automatically when the active order is completed;
     * otherwise, {@code false}.
     */
    void setAutoLogout(boolean autoLogout);

    void sync();

    /**
     * Returns its result directly as a Bundle, unlike get() and post(), which hand the result to
     * an EndpointCallback.
     */
    Bundle request(Bundle endpoint);

    /**
     * Calls the back end with the given endpoint path. The result is delivered to the callback.
     *
     * @param path the path to query
     * @param cb   the callback object which will receive the result
     * @return true if successfully requested, false otherwise
     */
    boolean get(final String path, final EndpointCallback cb);

    /**
     * Counterpart of get() that also sends data. As there, the result goes to cb, not to the
     * return value.
     */
    boolean post(final String path, final String data, final EndpointCallback cb);

    /**
     * Sends the given intent as a broadcast.
     *
     * @param intent   An {@link Intent} containing information for the action
     */
    void sendBroadcast(Intent intent);

    /**
     * Support email address for the merchant.
     */
    String getSupportEmail();

    /**
     * Support phone number for the merchant.
     */
    String getSupportPhone();

    /**
     * Returns true if self service is enabled.
     */
    boolean isSelfServiceEnabled();

    /**
     * Enables self service
     */
    void enableSelfService(String reason);

    /**
     * Disables self service
     * Return true if it was successful, false otherwise
     */
    boolean disableSelfService(String reason);

    /**
     * Levelup info of the merchant.
     */
    Levelup getLevelup();

    void setLevelup(Levelup levelup);

    boolean isLevelup();

    /**
     * The Double return type permits null, so check before unboxing to double; the same holds for
     * getLongitude().
     */
    Double getLatitude();

    Double getLongitude();

    /**
     * URL of the store's website
     */
    String getWebsite();

    void setWebsite(String value);

    /*
     * Returns the logo URL set by the merchant
     */
    String getLogoUrl();

    /*
     * Returns the receipt logo URL set by the merchant
     */
    String getReceiptLogoUrl();

    /**
     * Read counterpart of setReceiptProperties(ReceiptProperties).
     */
    ReceiptProperties getReceiptProperties();

    /*
     *  Sets the receipt properties.
     */
    void setReceiptProperties(ReceiptProperties properties);

    /**
     * When {@code true}, the line items are grouped; otherwise, {@code false}.
     */
    boolean isGroupLineItems();

    /**
     * Sets {@code true} to group line items; otherwise, {@code false}.
     */
    void setGroupLineItems(boolean groupLineItems);

    /**
     * Returns {@code true} if notes are enabled on orders; otherwise, returns {@code false}.
     */
    boolean isNotesOnOrder();

    /**
     * Sets {@code true} to enable notes on orders; otherwise, sets {@code false}
     */
    void setNotesOnOrder(boolean notesOnOrder);

    /**
     * Returns {@code true} if clock-out is allowed if an order is still open; otherwise, returns
     * {@code false}.
     */
    boolean isAllowClockOutWithOpenOrders();

    /**
     * Sets {@code true} to allow clocking out while an order is open. Sets {@code false} to prevent
     * clocking out.
     */
    void setAllowClockOutWithOpenOrders(boolean allowClockOutWithOpenOrders);

    /**
     * When {@code true}, stays in the selected category; otherwise, returns to the category menu.
     */
    boolean isStayInCategory();

    /**
     * Sets {@code true} to stay in selected category; otherwise, sets {@code false}.
     */
    void setStayInCategory(boolean stayInCategory);

    /**
     * {@code true} if the user wants to allow saving items as alternate inventory names
     */
    boolean isAllowsAlternateInventoryNames();

    /**
     * Sets {@code true} to allow saving items as alternate inventory names
     */
    void setAllowsAlternateInventoryNames(boolean allowsAlternateInventoryNames);

    /**
     * {@code true} if removing taxes is enabled, or {@code false} if not.
     */
    boolean isRemoveTaxEnabled();

    /**
     * Sets {@code true} to enable removing taxes.
     */
    void setRemoveTaxEnabled(boolean removeTaxEnabled);

    /**
     * {@code true} if we should show and use the email closeout.
     */
    boolean isSendCloseoutEmail();

    /**
     * Sets {@code true} to use email closeout
     */
    void setSendCloseoutEmail(boolean value);

    /*
     * Returns {@code true} if paid applications are free.
     */
    boolean getPaidAppsFree();

    /**
     * Sets the card swiper
     */
    void setCardSwiper(String cardSwiper);

    /**
     * Sets the AutoPrint Enabled property
     */
    void setAutoPrint(boolean autoPrint);

    /**
     * Sets the title type for orders
     */
    void setOrderTitle(OrderTitle title);

    /**
     * Sets the max to enter as a order title
     */
    void setOrderTitleMax(int orderTitleMax);

    /**
     * Currency here is com.calvotro.sdk.Currency, the type getCurrency() returns, not the
     * java.util.Currency from getJavaCurrency(). getSignatureThreshold(Currency) reads the value
     * back as a boxed Long.
     */
    void setSignatureThreshold(Currency currency, long threshold);

    /**
     * Get the PinLength.
     *
     * @param defaultValue if it can't be retrieved
     * @return the pin length
     */
    int getPinLength(int defaultValue);

    /**
     * Stock updating and stock tracking are separate flags, each with its own setter.
     */
    boolean getUpdateStock();

    void setUpdateStock(boolean updateStock);

    boolean getTrackStock();

    void setTrackStock(boolean trackStock);

    /**
     * Returns true if tip lines and signatures are on paper.
     */
    boolean isOnPaperTipSignatures();

    void setOnPaperTipSignatures(boolean onPaperTipSignatures);

    /**
     * Returns the string value for Aba Account Number
     */
    String getAbaAccountNumber();

    /**
     * Returns the string value for Dda Account Number
     */
    String getDdaAccountNumber();

    /**
     * Write counterpart of getPaidAppsFree().
     */
    void setPaidAppsFree(boolean areAppsFree);

    /**
     * Returns true if Cash Management is enabled
     */
    boolean isCashManagementEnabled();
    /**
     * Write counterpart of isCashManagementEnabled().
     */
    void setCashManagementEnabled(boolean isCashManagementEnabled);
    /**
     * Get the merchant's currency in Java SDK format. See also getCurrency().
     */
    java.util.Currency getJavaCurrency();
}
