/*
 * Wraps two Bundles of merchant configuration and exposes typed getters with defaults over their
 * keys. JSON-valued settings for order types, tenders and receipt properties are parsed lazily and
 * cached under the instance lock. put and putLocal merge in new keys, rebuild the Merchant and
 * clear those caches, so the next read parses the settings again. All other getters read the
 * bundles on each call. Parceling writes data and then localData, and reads them back in the same
 * order.
 */
package com.calvotro.common2.clover;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.api.CustomDiscount;
import com.calvotro.sdk.v1.merchant.Merchant;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Clover implements Parcelable {
    /**
     * data holds settings such as tenders and tipsEnabled; localData holds keys such as
     * connectionStatus, target and isTesting.
     */
    private final Bundle data;
    private final Bundle localData;
    private List<MerchantTender> merchantTenders;

    private Merchant merchant;

    private List<TipSuggestion> tipSuggestions;
    private List<OrderType> orderTypes;
    private List<CustomDiscount> activeCustomDiscounts;

    private ReceiptProperties receiptProperties;

    public Clover(Bundle data, Bundle localData) {
        this.data = data;
        this.localData = localData;
        // Merchant is built from both bundles and is rebuilt after every put or putLocal.
        this.merchant = new Merchant(data, localData);
    }

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        UNKNOWN,
        LIMITED
    }

    public static final Parcelable.Creator<Clover> CREATOR = new Parcelable.Creator<Clover>() {
        public Clover createFromParcel(Parcel in) {
            return new Clover(in);
        }

        public Clover[] newArray(int size) {
            return new Clover[size];
        }
    };

    public Clover(Parcel in) {
        // Reads data and then localData, matching the order in writeToParcel.
        this(in.readBundle(), in.readBundle());
    }

    public void putLocal(Bundle changedProperties) {
        // Keys that already exist are overwritten and all other keys are kept.
        localData.putAll(changedProperties);
        merchant = new Merchant(data, localData);
        clearCachedObjects();
    }

    public void put(Bundle changedProperties) {
        data.putAll(changedProperties);
        merchant = new Merchant(data, localData);
        clearCachedObjects();
    }

    /**
     * Shares the instance lock with the caching getters, so clearing cannot interleave with a
     * parse-and-store.
     */
    private synchronized void clearCachedObjects() {
        orderTypes = null;
        merchantTenders = null;
        tipSuggestions = null;
        activeCustomDiscounts = null;
        receiptProperties = null;
    }

    public Merchant getMerchant() { return merchant; }

    private static final String TAG = Clover.class.getName();

    /**
     * The threshold JSON maps currency codes to amounts and is looked up by the default currency,
     * which falls back to USD. For example, {"USD":2500} gives 2500. A missing setting, a missing
     * currency or bad JSON gives null.
     */
    public Long getSignatureThreshold() {
        Long threshold = null;
        String thresholdJson = data.getString("signatureThreshold", null);
        if (thresholdJson != null) {
            String currency = data.getString("defaultCurrency", "USD");
            try {
                JSONObject thresholds = new JSONObject(thresholdJson);
                if (thresholds.has(currency)) {
                    threshold = thresholds.getLong(currency);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return threshold;
    }
    
    public boolean isGroupLineItems() {
        return data.getBoolean("groupLineItems", false);
    }

    public OrderTitle getOrderTitleType() {
        String orderTitleName = data.getString("orderTitle", OrderTitle.NONE.name());
        // valueOf throws IllegalArgumentException when the stored name is not an OrderTitle
        // constant.
        return OrderTitle.valueOf(orderTitleName);
    }

    public ConnectionState getConnectionStatus() {
        // Prefers the "connectionStatus" key, then "connectionState", then UNKNOWN. An
        // unrecognized name throws from valueOf.
        String statusStr = localData.getString("connectionStatus");
        if(statusStr == null) {
            statusStr = localData.getString("connectionState", ConnectionState.UNKNOWN.name());
        }

        return ConnectionState.valueOf(statusStr);
    }
    public boolean isTesting() {
        return localData.getBoolean("isTesting", false);
    }
    public boolean isSyncing() {
        return localData.getBoolean("isSyncing", false);
    }

    public String getTitleSuffix() {
        return localData.getString("titleSuffix", "");
    }

    public String getTarget() {
        return localData.getString("target", null);
    }

    public boolean isProd() {
        String t = getTarget();
        // A case-insensitive prefix test, so "production" or "Prod-east" both count. A null target
        // is not prod.
        return t != null && t.toLowerCase().startsWith("prod");
    }
    public boolean isSelfServiceEnabled() {
        String code = localData.getString("selfServiceCode", null);
        // TextUtils.isEmpty treats both null and "" as empty.
        return(!TextUtils.isEmpty(code));
    }

    public boolean isCashManagementEnabled() {
        return data.getBoolean("cashManagementEnabled", false);
    }
    public Account getAccount() {
        return (Account)data.getParcelable("account");
    }

    public Currency getCloverCurrency() {
        String code = data.getString("defaultCurrency", "USD");
        // An empty code falls back to USD. A code that is not a Currency constant throws from
        // valueOf.
        return(!TextUtils.isEmpty(code) ? Currency.valueOf(code) : Currency.USD);
    }

    public java.util.Currency getJavaCurrency() {
        String currencyCode = "USD";
        Currency c = getCloverCurrency();
        if (c != null) {
            currencyCode = c.name();
        }
        // getInstance throws IllegalArgumentException when the name is not an ISO 4217 code that
        // Java supports.
        return java.util.Currency.getInstance(currencyCode);
    }

    public boolean isMarketingEnabled() {
        return data.getBoolean("marketingEnabled", false);
    }

    public MerchantGateway getMerchantGateway() {
        MerchantGateway mg = null;
        // A missing setting and unparseable JSON both give null; the parse error is also printed.
        String mgJson = data.getString("merchantGateway");

        if(mgJson != null) {
            try {
                JSONObject local = new JSONObject(mgJson);
                mg = new MerchantGateway(local);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return(mg);
    }

    public boolean isTipsEnabled() {
        return data.getBoolean("tipsEnabled", false);
    }

    public boolean isGatewaySupportsTipAdjust() {
        // Reports false when no gateway is configured.
        MerchantGateway gw = getMerchantGateway();
        if (gw != null) {
            return gw.isSupportsTipAdjust();
        } else {
            return false;
        }
    }

    public synchronized List<OrderType> getOrderTypes() {
        if (orderTypes == null) {
            // Parsed once and wrapped read-only. The same list is returned until put or putLocal
            // clears it.
            orderTypes = Collections.unmodifiableList(getOrderTypesInternal());
        }

        return orderTypes;
    }

    private List<OrderType> getOrderTypesInternal() {
        List<OrderType> list = Collections.emptyList();
        String json = data.getString("orderTypes", null);
        if (json != null) {
            try {
                // A parse failure is logged and leaves the empty list, so callers get an empty
                // list rather than null.
                list = Json.mapper.readValue(json, TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, OrderType.class));
            } catch (IOException e) {
                ALog.w(this, e, "error reading order types from string: %s", json);
            }
        }
        return list;
    }

    public boolean isOnPaperTipSignatures() {
        return data.getBoolean("onPaperTipSignatures", false);
    }

    public boolean isAskForTipsOnDevice() {
        // The tip prompt appears on the device only when tips are enabled and tip signatures are
        // not taken on paper.
        boolean onPaperTipSignatures =data.getBoolean("onPaperTipSignatures", false);
        // and has tips enabled
        return(!onPaperTipSignatures ? isTipsEnabled() : false);
    }

    /**
     * Get the default order type for the clover configuration data
     */
    public OrderType getDefaultOrderType()
    {
        // The first order type flagged as default wins; failing that, the first in the list. The
        // result is null only when there are no order types.
        OrderType orderType = null;
        List<OrderType> orderTypes = getOrderTypes();
        for (OrderType o: orderTypes) {
            if (o.isDefault) {
                orderType = o;
                break;
            }
        }
        if (orderType == null && !orderTypes.isEmpty()) {
            orderType = orderTypes.get(0);
        }
        return(orderType);
    }

    public synchronized List<MerchantTender> getMerchantTenders() {
        if (merchantTenders == null) {
            merchantTenders = Collections.unmodifiableList(getMerchantTendersInternal());
        }

        return merchantTenders;
    }

    private List<MerchantTender> getMerchantTendersInternal() {
        String json = data.getString("tenders", null);
        // Missing or unparseable JSON leaves an empty list, the same as for order types.
        List<MerchantTender> list = Collections.emptyList();
        if (json != null) {
            try {
                list = Json.mapper.readValue(json, TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, MerchantTender.class));
            } catch (IOException ex) {
                ALog.w(this, "readValue error %s", ex.getLocalizedMessage());
            }
        }
        return list;
    }

    public boolean isAutoLogout() {
        return data.getBoolean("autoLogout", false);
    }

    public synchronized ReceiptProperties getReceiptProperties() {
        // Missing JSON, or a null result from Create, falls back to a default ReceiptProperties,
        // so this never returns null.
        if (receiptProperties == null) {
            String json = data.getString("receiptProperties", null);
            if(json == null) {
                receiptProperties = new ReceiptProperties();
            }
            else {
                receiptProperties = ReceiptProperties.Create(json);
                if (receiptProperties == null) {
                    receiptProperties = new ReceiptProperties();
                }
            }
        }
        return receiptProperties;
    }

    public String getMarketingPrefText() {
        return data.getString("marketingPreferenceText", null);
    }

    public boolean isRemoveTaxEnabled()  {
        return data.getBoolean("removeTaxEnabled", false);
    }

    public boolean isStayInCategory() {
        return data.getBoolean("stayInCategory", false);
    }

    public boolean isNotesOnOrder() {
        return data.getBoolean("notesOnOrders", false);
    }

    public boolean isAllowsAlternateInventoryNames() {
        return data.getBoolean("alternateInventoryNames", false);
    }

    public String getCardSwiper() {
        return data.getString("cardSwiper", null);
    }

    public boolean isAutoPrint() {
        return data.getBoolean("autoPrint", false);
    }

    public String getBaseWebUrl() {
        return data.getString("baseWebUrl", null);
    }

    public boolean isCashBackEnabled() {
        return data.getBoolean("cashBackEnabled", false);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeBundle(data);
        parcel.writeBundle(localData);
    }
}
