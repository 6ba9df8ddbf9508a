/*
 * Implements the Merchant interface as a client-side view of one merchant whose data lives in a
 * MerchantManagerImpl. It lazily caches two bundles: synced properties and device-local
 * properties. Each typed getter reads the cache with a default, loading from the manager on first
 * use. Each setter sends a one-key bundle to the manager and merges it into the cache if the cache
 * is loaded. The notify methods drop a cache before calling listeners on a snapshot of the
 * listener sets. Structured settings such as signature thresholds, order types, tenders and the
 * gateway are stored as JSON strings and parsed on read, with empty or default results when
 * parsing fails. Employee and endpoint calls are forwarded to the manager with this merchant
 * passed as the first argument.
 */
package com.calvotro.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.orders.v3.CustomerUtils;
import com.calvotro.core.api.order_types.OrderType;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.tip_suggestions.TipSuggestion;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Levelup;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantGateway;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.v1.merchant.Module;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The constructor is package-private, so instances come from code in this package, which supplies
 * the shared manager and the merchant id.
 */
public class MerchantImpl implements Merchant {
	private static final String TAG = "CloverSDK-" + MerchantImpl.class.getSimpleName();
	/**
	 * Fixed identity returned by getId; the property data itself is always fetched through
	 * merchantManager, never held here.
	 */
	protected final String merchantId;

    /**
     * Each listener set is guarded by synchronizing on the set itself; being a HashSet, adding the
     * same listener twice registers it once and one remove takes it out.
     */
    final Set<Merchant.OnMerchantChangedListener> mOnMerchantChangedListeners = new HashSet<Merchant.OnMerchantChangedListener>();
    final Set<Merchant.OnMerchantChangedListener2> mOnMerchantChangedListeners2 = new HashSet<Merchant.OnMerchantChangedListener2>();

    /**
     * Every cache miss, property write, endpoint call and employee lookup goes through this
     * manager with this instance as the merchant argument.
     */
    final MerchantManagerImpl merchantManager;

	/**
	 * Lazily loaded cache of synced properties; null means not loaded yet, so the next read asks
	 * the manager again.
	 */
	protected Bundle properties;
	/**
	 * Lazily loaded cache of device-local properties with the same null-means-unloaded rule; reads
	 * hand out clones of it.
	 */
	protected Bundle localProperties;
    final Orders orders;


    /**
     * Parsed form of the orderTypes JSON property, cached by getOrderTypes and cleared together
     * with properties so a property change forces a reparse.
     */
    protected List<OrderType> orderTypes;

	MerchantImpl(Context context, MerchantManagerImpl merchantManager, String merchantId) {
		this.merchantManager = merchantManager;
		this.merchantId = merchantId;
        // Built once per instance and handed this merchant, so getOrders returns the same object
        // on every call.
        orders = new OrdersImpl(this);
	}

	public MerchantManagerImpl getMerchantManager() {
		return merchantManager;
	}

	public void addOnMerchantChangedListener(Merchant.OnMerchantChangedListener onMerchantChangedListener) {
		synchronized(mOnMerchantChangedListeners) {
			mOnMerchantChangedListeners.add(onMerchantChangedListener);
		}
	}
	public void removeOnMerchantChangedListener(Merchant.OnMerchantChangedListener onMerchantChangedListener) {
		synchronized(mOnMerchantChangedListeners) {
			mOnMerchantChangedListeners.remove(onMerchantChangedListener);
		}
	}

    public void addOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 onMerchantChangedListener) {
        synchronized(mOnMerchantChangedListeners2) {
            mOnMerchantChangedListeners2.add(onMerchantChangedListener);
        }
    }
    public void removeOnMerchantChangedListener2(Merchant.OnMerchantChangedListener2 onMerchantChangedListener) {
        synchronized(mOnMerchantChangedListeners2) {
            mOnMerchantChangedListeners2.remove(onMerchantChangedListener);
        }
    }

    /**
     * Copies each listener set under its lock, then calls listeners outside the lock. A listener
     * can therefore add or remove listeners during its callback without a
     * ConcurrentModificationException, and no lock is held while listener code runs. First-style
     * listeners are called before second-style ones.
     */
    protected void notifyEmployeeChanged() {
        Set<Merchant.OnMerchantChangedListener> listeners ;
        synchronized (mOnMerchantChangedListeners) {
            listeners = new HashSet<Merchant.OnMerchantChangedListener>(mOnMerchantChangedListeners);
        }

        for (Merchant.OnMerchantChangedListener l : listeners) {
            l.onActiveEmployeeChanged();
        }

        Set<Merchant.OnMerchantChangedListener2> listeners2 ;
        synchronized (mOnMerchantChangedListeners2) {
            listeners2 = new HashSet<Merchant.OnMerchantChangedListener2>(mOnMerchantChangedListeners2);
        }

        for (Merchant.OnMerchantChangedListener2 l : listeners2) {
            l.onActiveEmployeeChanged();
        }
    }

    protected void notifyPropertiesChanged(Bundle properties) {
        // Convenience form that always drops the cached properties before notifying.
        notifyPropertiesChanged(properties, true);
    }

	/**
	 * With resetProps true, the cached bundle and parsed order types are dropped first, so a
	 * listener that reads properties during its callback gets fresh values from the manager. With
	 * false, the cache is kept as is. Second-style listeners receive the given bundle; first-style
	 * listeners get no argument.
	 */
	protected void notifyPropertiesChanged(Bundle properties, boolean resetProps) {
		if ( resetProps ) {
			resetProperties();
		}

        Set<Merchant.OnMerchantChangedListener> listeners ;
        synchronized (mOnMerchantChangedListeners) {
            listeners = new HashSet<Merchant.OnMerchantChangedListener>(mOnMerchantChangedListeners);
        }

        for (Merchant.OnMerchantChangedListener l : listeners) {
            l.onMerchantPropertiesChanged();
        }

        Set<Merchant.OnMerchantChangedListener2> listeners2 ;
        synchronized (mOnMerchantChangedListeners2) {
            listeners2 = new HashSet<Merchant.OnMerchantChangedListener2>(mOnMerchantChangedListeners2);
        }

        for (Merchant.OnMerchantChangedListener2 l : listeners2) {
            l.onMerchantPropertiesChanged(properties);
        }
	}

    protected void notifyLocalPropertiesChanged(Bundle localProperties) {
        // Unlike the synced properties, the local cache is always dropped here, so listeners
        // reading local properties fetch them again.
        resetLocalProperties();

        Set<Merchant.OnMerchantChangedListener> listeners ;
        synchronized (mOnMerchantChangedListeners) {
            listeners = new HashSet<Merchant.OnMerchantChangedListener>(mOnMerchantChangedListeners);
        }

        for (Merchant.OnMerchantChangedListener l : listeners) {
            l.onMerchantLocalPropertiesChanged();
        }

        Set<Merchant.OnMerchantChangedListener2> listeners2 ;
        synchronized (mOnMerchantChangedListeners2) {
            listeners2 = new HashSet<Merchant.OnMerchantChangedListener2>(mOnMerchantChangedListeners2);
        }

        for (Merchant.OnMerchantChangedListener2 l : listeners2) {
            l.onMerchantLocalPropertiesChanged(localProperties);
        }
    }


	/**
	 * Requests a manual, expedited sync of three content authorities for this merchant's account.
	 * getAccount can return null here, and that null is passed on unchanged.
	 */
	public void sync() {
		Account account = getAccount();
		Bundle bundle = new Bundle();
		// The same extras bundle is reused for all three requests, so each request asks for a
		// manual, expedited sync.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(account, "com.calvotro.inventory", bundle);
		ContentResolver.requestSync(account, "com.calvotro.merchants", bundle);
		ContentResolver.requestSync(account, "com.calvotro.orders", bundle);
	}

	@Override
	public String getName() {
		// Falls back to an empty string, not null, when no name is stored.
		return getStringProperty("name","");
	}

	@Override
	public String getId() {
		return merchantId;
	}

	@Override
	public Account getAccount() {
		// With no stored account name this returns null, as an Account needs a non-empty name.
		String accountName = getStringLocalProperty("accountName", "");
		return TextUtils.isEmpty(accountName) ? null : new Account(accountName, "com.calvotro.account");
	}

	@Override
	public boolean isActive() {
		// Identity comparison: true only when the manager's active merchant is this very instance,
		// not merely another object with the same id.
		return this == merchantManager.getActive();
	}

	@Override
	public boolean setActive() {
		return merchantManager.setActive(this);
	}

	@Override
	public Bundle request(Bundle data) {
		return merchantManager.request(this, data);
	}

	/**
	 * Wraps the SDK callback in a binder stub so the manager can deliver the result through its
	 * service interface. Both stub methods forward their arguments unchanged. The return value is
	 * whatever the manager reports for starting the request.
	 */
	public boolean get(String endpoint, final EndpointCallback cb) {
		return merchantManager.get(this, endpoint, new IEndpointCallback.Stub() {
			@Override
			public void onSuccess(String result) throws RemoteException {
				cb.onSuccess(result);
			}

			@Override
			public void onFailure(int errorCode, String message,
					String exceptionClassName) throws RemoteException {
				cb.onFailure(errorCode, message,exceptionClassName);
			}});
	}

	/**
	 * Same wrapping as get, with the request body passed through to the manager as is.
	 */
	public boolean post(String endpoint, String data, final EndpointCallback cb) {
		return merchantManager.post(this, endpoint, data, new IEndpointCallback.Stub() {
			@Override
			public void onSuccess(String result) throws RemoteException {
				cb.onSuccess(result);
			}

			@Override
			public void onFailure(int errorCode, String message,
					String exceptionClassName) throws RemoteException {
				cb.onFailure(errorCode, message,exceptionClassName);
			}});
	}



	@Override
	public Employee getActiveEmployee() {
		// A null bundle from the manager means no active employee. Otherwise each call wraps the
		// bundle in a new EmployeeImpl.
		Bundle b = merchantManager.getActiveEmployee(this);
		return b != null ? new EmployeeImpl(b) : null;
	}

	@Override
	public void setActiveEmployee(Employee employee) {
		// A null employee becomes a null id, which is how logout clears the active employee.
		merchantManager.setActiveEmployee(this, employee != null ? employee.getId() : null);

	}

	@Override
	public Employee findEmployee(String pin) {
		// The manager's result is a bundle despite the method name, and it is wrapped the same way
		// as getActiveEmployee; no match gives null.
		Bundle b = merchantManager.findEmployeeIdByPin(this, pin);
		return b != null ? new EmployeeImpl(b) : null;
	}

	@Override
	public Employee getEmployee(String id) {
		Bundle b = merchantManager.getEmployee(this, id);
		return b != null ? new EmployeeImpl(b) : null;
	}

	@Override
	public void logout() {
		setActiveEmployee(null);
	}
	@Override
	public void login() {
	}

	@Override
	public ConnectionState getConnectionStatus() {
		// Prefers connectionStatus, then connectionState, then UNKNOWN. For example, with neither
		// key stored the result is UNKNOWN. The stored text must equal a ConnectionState constant
		// name exactly, because enum valueOf throws IllegalArgumentException for any other text.
		String statusStr = getStringLocalProperty("connectionStatus", null);
		if ( statusStr == null ) {
			statusStr = getStringLocalProperty("connectionState", ConnectionState.UNKNOWN.name());
		}
		return ConnectionState.valueOf(statusStr);
	}

	@Override
	public boolean isSyncing() {
		return getBooleanLocalProperty("isSyncing", false);
	}

	@Override
	public boolean isTesting() {
		return getBooleanLocalProperty("isTesting", false);
	}

	@Override
	public void setTestMode(boolean isTesting) {
		// Stored locally, so test mode belongs to this device rather than to the synced merchant
		// settings.
		setBooleanLocalProperty("isTesting", isTesting);
	}

	@Override
	public void enableSelfService(String code) {
		// Any code given here enables self-service, as isSelfServiceEnabled only checks for a
		// non-empty stored code.
		setStringLocalProperty("selfServiceCode", code);
	}

	/**
	 * With no code set (null or empty), this returns true and changes nothing. With a code set, it
	 * clears the code only when disableCode matches it exactly and case-sensitively. For example,
	 * stored "1234" with "1234" clears the code and returns true, while "4321" returns false and
	 * keeps the code.
	 */
	@Override
	public boolean disableSelfService(String disableCode) {
		boolean result = true;
		String currentCode = getStringLocalProperty("selfServiceCode", null);
		if (!TextUtils.isEmpty(currentCode)) {
			if (currentCode.equals(disableCode)){
				// Stores a null string under the key; Bundle.getString with a default returns the
				// default for a key mapped to null, so once merged into a loaded cache
				// isSelfServiceEnabled reads false.
				setStringLocalProperty("selfServiceCode", null);
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean isSelfServiceEnabled() {
		String code = getStringLocalProperty("selfServiceCode", null);
		return !TextUtils.isEmpty(code);
	}

	@Override
	public String getToken() {
		// Falls back to an empty string, not null, when no token is stored locally.
		return getStringLocalProperty("token", "");
	}

	@Override
	public String getDefaultAddress() {
		// Joins the six address parts through CustomerUtils using the given separators. An empty
		// result is turned into null so callers only need to test one case.
		String addressString = CustomerUtils.addressToString(
                getAddress1(), getAddress2(), getAddress3(), getCity(), getState(), getZip(),
                 ", ", " ", ", ", "\n");
		if (addressString.length()==0) {
			addressString = null;
		}

		return addressString;
	}

	@Override
	public String getActiveAddress() {
		// The active address is simply the default address built from the synced fields.
		return getDefaultAddress();
	}

	@Override
	public String getActivePhoneNumber() {
		return getPhoneNumber();
	}

	@Override
	public boolean hasMerchantGateway() {
		return getBooleanProperty("hasMerchantGateway", false );
	}

	@Override
	public boolean supportsNakedCredit() {
		return getBooleanProperty("supportsNakedCredit", false );
	}

	/**
	 * Read-modify-write of a JSON object that maps currency.toString() to a long amount. The "{}"
	 * default lets the first write start an empty map, and entries for other currencies are kept.
	 * For example, with no stored value and a currency whose toString is USD, 2500 stores
	 * {"USD":2500}. Any exception is printed and nothing is stored.
	 */
	@Override
	public void setSignatureThreshold(Currency currency, long value) {
		String s = getStringProperty("signatureThreshold", "{}");
		try {
			Map<String,Long> m = (Map<String,Long>) Json.mapper.readValue(s, Map.class);
			m.put(currency.toString(), Long.valueOf(value));
			s = Json.mapper.writeValueAsString(m);
			setStringProperty("signatureThreshold", s);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Jackson reads untyped JSON numbers that fit in an int as Integer and larger ones as Long, so
	 * both are accepted. For example, 2500 gives 2500L and 5000000000 gives 5000000000L. Any other
	 * type, a decimal, no entry for the currency, or a parse failure gives null.
	 */
	@Override
	public Long getSignatureThreshold(Currency currency) {
		Long result = null;
		String s = getStringProperty("signatureThreshold", null);
		// With no stored JSON the result is null, which isAskForSignaturesOnDevice treats as
		// always asking for a signature.
		if ( s == null ) {
			return result;
		}
		try {
			Map<String,Object> m = (Map<String,Object>) Json.mapper.readValue(s, Map.class);
			Object o = m.get(currency.toString());
			if (o instanceof Integer) {
				result = (long) ((Integer) o);
			} else if (o instanceof Long) {
				result = (Long) o;
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Currency getCurrency() {
		// A missing key and an empty stored string both give USD; any other text goes through
		// Currency.valueOf.
		String str = getStringProperty("defaultCurrency", "USD");
		return !TextUtils.isEmpty(str) ? Currency.valueOf(str) : Currency.USD;
	}

	@Override
	public Locale getLocale() {
		// Splits on hyphen or underscore and uses at most the first two tokens. "en_US" gives
		// language en and country US, "de" gives language de only, and "a_b_c" drops c. A string
		// made only of separators, such as "-", splits into zero tokens and yields the device
		// default, as does a missing or empty value.
		String str = getStringProperty("locale", "");
		String[] tokens;
		Locale result = null;
		if (!TextUtils.isEmpty(str)) {
			tokens = str.split("[-_]");
			if (tokens.length == 0) {
				result = Locale.getDefault();
			} else if (tokens.length==1) {
				result = new Locale(tokens[0]);
			} else {
				result = new Locale(tokens[0],tokens[1]);
			}
		} else {
			result = Locale.getDefault();
		}
		return result;
	}

	@Override
	public boolean isAllowsLocations() {
		return getBooleanProperty("allowLocations", false );
	}

	@Override
	public String getLocationId() {
		// Location id and name are device-local, while the address fields below are synced
		// merchant properties.
		return getStringLocalProperty("locationId",null);
	}

	@Override
	public void setLocationId(String id) {
		setStringLocalProperty("locationId", id);
	}

	@Override
	public String getLocationName() {
		return getStringLocalProperty("locationName",null);
	}

	@Override
	public void setLocationName(String name) {
		setStringLocalProperty("locationName", name);
	}

	@Override
	public String getAddress1() {
		return getStringProperty("address1",null);
	}

	@Override
	public void setAddress1(String value) {
		setStringProperty("address1", value);
	}

	@Override
	public String getAddress2() {
		return getStringProperty("address2",null);
	}

	@Override
	public void setAddress2(String value) {
		setStringProperty("address2", value);
	}

	@Override
	public String getAddress3() {
		return getStringProperty("address3",null);
	}

	@Override
	public void setAddress3(String value) {
		setStringProperty("address3", value);
	}

	@Override
	public String getCity() {
		return getStringProperty("city",null);
	}

	@Override
	public void setCity(String value) {
		setStringProperty("city", value);
	}

	@Override
	public String getState() {
		return getStringProperty("state",null);
	}

	@Override
	public void setState(String value) {
		setStringProperty("state", value);
	}

	@Override
	public String getZip() {
		return getStringProperty("zip",null);
	}

	@Override
	public void setZip(String value) {
		setStringProperty("zip", value);
	}

	@Override
	public String getCountry() {
		return getStringProperty("country",null);
	}

	@Override
	public void setCountry(String value) {
		setStringProperty("country", value);
	}

	@Override
	public String getPhoneNumber() {
		return getStringProperty("phoneNumber",null);
	}

	@Override
	public void setPhoneNumber(String value) {
		setStringProperty("phoneNumber", value);
	}

	@Override
	public java.util.Currency getJavaCurrency() {
		// Falls back to USD when getCurrency returns null. java.util.Currency.getInstance throws
		// IllegalArgumentException when the name is not an ISO 4217 code it knows.
		String currencyCode = "USD";
		Currency c = getCurrency();
		if ( c != null ) {
			currencyCode = c.name();
		}
		return java.util.Currency.getInstance(currencyCode);
	}

	@Override
	public boolean isGroupLineItems() {
		return getBooleanProperty("groupLineItems", false);
	}

	@Override
	public void setGroupLineItems(boolean value) {
		setBooleanProperty("groupLineItems", value);
	}

	@Override
	public OrderTitle getOrderTitleType() {
		// Defaults to NONE; the stored text must be an exact OrderTitle constant name for valueOf
		// to accept it.
		String ot = getStringProperty("orderTitle",OrderTitle.NONE.toString());
		return OrderTitle.valueOf(ot);
	}

	@Override
	public void setOrderTitle(OrderTitle value) {
		String ot = value.toString();
		setStringProperty("orderTitle", ot);
	}

	@Override
	public int getOrderTitleMax() {
		// Defaults to 99 when no maximum is stored or the stored value is not an int.
		return getIntegerProperty("orderTitleMax", 99);
	}

	@Override
	public void setOrderTitleMax(int value) {
		setIntegerProperty("orderTitleMax", value);
	}

	@Override
	public boolean getResetOnReportingTime() {
		return getBooleanProperty("resetOnReportingTime", false);
	}

	@Override
	public void setResetOnReportingTime(boolean value) {
		setBooleanProperty("resetOnReportingTime", value);
	}

	@Override
	public boolean isAskForSignaturesOnDevice(long paymentAmount) {
		boolean result = false;
		boolean onPaperTipSignatures = getBooleanProperty("onPaperTipSignatures",false );
		if (!onPaperTipSignatures) {
			Long threshold = getSignatureThreshold(getCurrency());
			result = threshold == null || paymentAmount >= threshold;
		}
		return result;
	}

	@Override
	public boolean isAskForTipsOnDevice() {
		// On-paper signatures turn device tips off. Otherwise this reads the raw tipsEnabled flag,
		// without the gateway check that isTipsEnabled applies.
		boolean result = false;
		boolean onPaperTipSignatures = getBooleanProperty("onPaperTipSignatures",false );
		if (!onPaperTipSignatures) {
			result = getBooleanProperty("tipsEnabled", false);
		}
		return result;
	}

	@Override
	public boolean isHardwareProfileOnlyHaveStarPrinters() {
		boolean result = false;
		// True only when the stored hardwareProfile is exactly this literal; a missing key gives
		// false.
		String profile = getStringProperty("hardwareProfile", null);
		if (profile != null && profile.equals("TestBundle1")) {
			return true;
		}
		return result;
	}

	@Override
	public boolean isHardwareProfileOnlyHaveMagtekBullets() {
		boolean result = false;
		String profile = getStringProperty("hardwareProfile", null);
		if (profile != null && profile.equals("TestBundle1")) {
			return true;
		}
		return result;
	}

	@Override
	public boolean isCashManagementEnabled() {
		return getBooleanProperty("cashManagementEnabled", false);
	}
	@Override
	public void setCashManagementEnabled(boolean value) {
		setBooleanProperty("cashManagementEnabled", value);
	}
	@Override
	public boolean isAllowsAlternateInventoryNames() {
		return getBooleanProperty("alternateInventoryNames", false);
	}
	@Override
	public void setAllowsAlternateInventoryNames(boolean value) {
		setBooleanProperty("alternateInventoryNames", value);
	}

	@Override
	public boolean isNotesOnOrder() {
		return getBooleanProperty("notesOnOrders", false);
	}
	@Override
	public void setNotesOnOrder(boolean value) {
		setBooleanProperty("notesOnOrders", value);
	}
	@Override
	public boolean isDeleteOrders() {
		// Defaults to true, unlike most flags here, so deleting orders is allowed until the
		// property is stored as false.
		return getBooleanProperty("deleteOrders", true);
	}
	@Override
	public void setDeleteOrders(boolean value) {
		setBooleanProperty("deleteOrders", value);
	}

	@Override
	public boolean isStayInCategory() {
		return getBooleanProperty("stayInCategory", false);
	}
	@Override
	public void setStayInCategory(boolean value) {
		setBooleanProperty("stayInCategory", value);
	}
	@Override
	public boolean isRemoveTaxEnabled() {
		return getBooleanProperty("removeTaxEnabled", false);
	}
	@Override
	public void setRemoveTaxEnabled(boolean value) {
		setBooleanProperty("removeTaxEnabled", value);
	}
	@Override
	public boolean isOnPaperTipSignatures() {
		return getBooleanProperty("onPaperTipSignatures", false);
	}
	@Override
	public void setOnPaperTipSignatures(boolean value) {
		setBooleanProperty("onPaperTipSignatures", value);
	}
	@Override
	public boolean isMarketingEnabled() {
		return getBooleanProperty("marketingEnabled", false);
	}
	@Override
	public void setMarketingEnabled(boolean value) {
		setBooleanProperty("marketingEnabled", value);
	}
	@Override
	public String getMarketingPrefText() {
		return getStringProperty("marketingPreferenceText", null);
	}

	@Override
	public void setMarketingPrefText(String marketingPrefText) {
		setStringProperty("marketingPreferenceText",marketingPrefText);
	}

	/**
	 * The first call may load the properties from the manager. When the bundle is null, the
	 * default is returned. Bundle.getBoolean also returns the default when the key holds a value
	 * of another type.
	 */
	boolean getBooleanProperty(String key, boolean defaultValue) {
		Bundle p;
		boolean value = defaultValue;
		p = getProperties();
		if (p != null) {
			value = p.getBoolean(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	/**
	 * Only this one key is sent to the manager and merged into the cache, so other stored keys are
	 * untouched.
	 */
	void setBooleanProperty(String key, boolean value) {
		Bundle b = new Bundle();
		b.putBoolean(key, value);
		setProperties(b);
	}

	/**
	 * Returns the default for a missing key or for a value stored under another type, such as a
	 * long.
	 */
	int getIntegerProperty(String key, int defaultValue) {
		Bundle p;
		int value = defaultValue;
		p = getProperties();
		if (p != null) {
			value = p.getInt(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	void setIntegerProperty(String key, int value) {
		Bundle b = new Bundle();
		b.putInt(key, value);
		setProperties(b);
	}

	String getStringProperty(String key, String defaultValue) {
		Bundle p;
		String value = defaultValue;
		p = getProperties();
		if (p != null) {
			// Bundle.getString returns the default both for a missing key and for a key explicitly
			// mapped to null.
			value = p.getString(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	void setStringProperty(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		setProperties(b);
	}

	/**
	 * Uses a raw get plus an instanceof check, so a value stored as a Float, Integer or String
	 * leaves the default. getLatitude and getLongitude pass null, so an absent coordinate reads as
	 * null.
	 */
	Double getDoubleProperty(String key, Double defaultValue) {
		Bundle p;
		Double value = defaultValue;
		p = getProperties();
		if (p != null) {
			Object o = p.get(key);
			if (o != null && (o instanceof Double)) {
				value = (Double) o;
			}
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	/**
	 * Synchronized lazy load. If the manager returns null, the field stays null and the next call
	 * asks again, and the getters handle that through their null checks. The cached bundle itself
	 * is returned, not a copy; the callers in this class only read from it.
	 */
	protected synchronized Bundle getProperties() {
		if (properties == null) {
			properties = merchantManager.getProperties(this);
			if (LogConfig.DEBUG) {
			}
		}
		return properties;
	}

	/**
	 * Writes to the manager first, then merges into the cache only if it is already loaded. If it
	 * is not loaded, the next read fetches from the manager instead.
	 */
	protected synchronized void setProperties(Bundle b) {
		if (LogConfig.DEBUG) {
		}
		merchantManager.setProperties(this, b);
		if (properties != null) {
			properties.putAll(b);
		}
	}

	/**
	 * Order types are derived from the properties, so both are cleared together and rebuilt on the
	 * next read.
	 */
	protected synchronized void resetProperties() {
		if (LogConfig.DEBUG) {
		}
		properties = null;
		orderTypes = null;
	}

	@Override
	public Bundle getBundleLocalProperty(String key) {
		Bundle p;
		Bundle value = null;
		p = getLocalProperties();
		if (p != null) {
			value = p.getBundle(key);
			if (LogConfig.DEBUG) {
			}
		}
		return value;
	}

	@Override
	public void setBundleLocalProperty(String key, Bundle value) {
		Bundle b = new Bundle();
		b.putBundle(key,value);
		setLocalProperties(b);
	}

	@Override
	public boolean getBooleanLocalProperty(String key, boolean defaultValue) {
		Bundle p;
		boolean value = defaultValue;
		p = getLocalProperties();
		if (p != null) {
			value = p.getBoolean(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	@Override
	public void setBooleanLocalProperty(String key, boolean value) {
		Bundle b = new Bundle();
		b.putBoolean(key, value);
		setLocalProperties(b);
	}

	@Override
	public int getIntegerLocalProperty(String key, int defaultValue) {
		Bundle p;
		int value = defaultValue;
		p = getLocalProperties();
		if (p != null) {
			value = p.getInt(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	@Override
	public void setIntegerLocalProperty(String key, int value) {
		Bundle b = new Bundle();
		b.putInt(key, value);
		setLocalProperties(b);
	}

	@Override
	public long getLongLocalProperty(String key, long defaultValue) {
		Bundle p;
		long value = defaultValue;
		p = getLocalProperties();
		if (p != null) {
			value = p.getLong(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	@Override
	public void setLongLocalProperty(String key, long value) {
		Bundle b = new Bundle();
		b.putLong(key, value);
		setLocalProperties(b);
	}

	@Override
	public String getStringLocalProperty(String key, String defaultValue) {
		Bundle p;
		String value = defaultValue;
		p = getLocalProperties();
		if (p != null) {
			value = p.getString(key, defaultValue);
		}
		if (LogConfig.DEBUG) {
		}
		return value;
	}

	@Override
	public void setStringLocalProperty(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		setLocalProperties(b);
	}

	/**
	 * Returns a clone, so callers cannot add or remove keys in the cache. Bundle.clone copies the
	 * map but not its values, so nested bundles are still shared.
	 */
	protected synchronized Bundle getLocalProperties() {
		if (localProperties == null) {
			localProperties = merchantManager.getLocalProperties(this);
			if (LogConfig.DEBUG) {
			}
		}
		return (Bundle) localProperties.clone();
	}

	/**
	 * Same write-through rule as setProperties: the manager gets the change, and the cache merges
	 * it only if it is already loaded.
	 */
	protected synchronized void setLocalProperties(Bundle b) {
		if (LogConfig.DEBUG) {
		}
		merchantManager.setLocalProperties(this, b);
		if (localProperties != null) {
			localProperties.putAll(b);
		}
	}

	protected synchronized void resetLocalProperties() {
		if ( LogConfig.DEBUG ) {
		}
		// The next local read reloads from the manager.
		localProperties = null;
	}


	@Override
	public boolean isTipsEnabled() {
		// Needs both the stored flag and a gateway that supports tipping. With no gateway stored,
		// this is false whatever the flag says.
		boolean tipsEnabled = getBooleanProperty("tipsEnabled", false);
		boolean gatewaySupportsTipping = isGatewaySupportsTipping();
		tipsEnabled = tipsEnabled && gatewaySupportsTipping;
		return tipsEnabled;
	}
	@Override
	public boolean isGatewaySupportsTipAdjust() {
		// The gateway JSON is parsed again on every call; when no merchantGateway string is
		// stored, the result is false.
		MerchantGateway gw = getMerchantGateway();
		return gw!=null ? gw.supportsTipAdjust : false;
	}

	@Override
	public boolean isGatewaySupportsTipping() {
		MerchantGateway gw = getMerchantGateway();
		return gw!=null ? gw.supportsTipping : false;
	}

	@Override
	public void setTipsEnabled(boolean value) {
		setBooleanProperty("tipsEnabled", value);
	}

	@Override
	public boolean isCardNotPresentEnabled() {
		return getBooleanProperty("cardNotPresentEnabled",true);
	}

	@Override
	public void setCardNotPresentEnabled(boolean value) {
		setBooleanProperty("cardNotPresentEnabled", value);
	}


	@Override
	public ReceiptProperties getReceiptProperties() {
		ReceiptProperties result;
		String r = getStringProperty("receiptProperties", null);
		if ( r == null ) {
			return new ReceiptProperties();
		}
		result = ReceiptProperties.Create(r);
		if (result == null) {
			result = new ReceiptProperties();
		}
		return result;
	}

	@Override
	public void setReceiptProperties(ReceiptProperties receipt) {
		// The receipt is dereferenced, so it must not be null. When toJSONString gives null, the
		// stored value stays as it was.
		String r = receipt.toJSONString();
		if ( r != null ) {
			setStringProperty("receiptProperties", r);
		}
	}

	@Override
	public Levelup getLevelup() {
		Levelup result = null;
		// Parsed on every call and null when no levelUp string is stored, which makes isLevelup
		// false.
		String l = getStringProperty("levelUp", null);
		if ( l != null ) {
			result = Levelup.Create(l);
		}
		return result;
	}

	@Override
	public void setLevelup(Levelup value) {
		String l = value.toJSONString();
		if (l != null) {
			setStringProperty("levelUp", l);
		}
	}

	@Override
	public boolean isLevelup() {
		return getLevelup() != null;
	}

	@Override
	public MerchantGateway getMerchantGateway() {
		MerchantGateway result = null;
		String mg = getStringProperty("merchantGateway", null);
		if ( mg != null ) {
			result = MerchantGateway.Create(mg);
		}
		return result;
	}

	@Override
	public void setMerchantGateway(MerchantGateway value) {
		// The same rule as setReceiptProperties applies: the value must be non-null, and a null
		// JSON string stores nothing.
		String mg = value.toJSONString();
		if (mg != null) {
			setStringProperty("merchantGateway", mg);
		}
	}

	@Override
	public boolean isAutoPrint() {
		return getBooleanProperty("autoPrint",false);
	}

	@Override
	public void setAutoPrint(boolean value) {
		setBooleanProperty("autoPrint", value);
	}

	@Override
	public boolean isSendCloseoutEmail() {
		return getBooleanProperty("sendCloseoutEmail", false);
	}

	@Override
	public void setSendCloseoutEmail(boolean value) {
		setBooleanProperty("sendCloseoutEmail", value);
	}

	@Override
	public String getWebsite() {
		return getStringProperty("website", null);
	}

	@Override
	public void setWebsite(String value) {
		setStringProperty("website", value);
	}


	@Override
	public Double getLatitude() {
		return getDoubleProperty("latitude",null);
	}

	@Override
	public Double getLongitude() {
		return getDoubleProperty("longitude", null);
	}

	@Override
	public boolean isAutoLogout() {
		return getBooleanProperty("autoLogout",false );
	}

	@Override
	public void setAutoLogout(boolean value) {
		setBooleanProperty("autoLogout", value);
	}

	@Override
	public String getDeviceId() {
		// Read-only here; this class has no setter for deviceId.
		return getStringLocalProperty("deviceId", null);
	}

	@Override
	public String getCardSwiper() {
		return getStringLocalProperty("cardSwiper", null);
	}

	@Override
	public void setCardSwiper(String value) {
		setStringLocalProperty("cardSwiper", value);
	}

    @Override
    public Orders getOrders() {
        return orders;
    }

    @Override
    public synchronized List<OrderType> getOrderTypes() {
        if ( orderTypes==null ) {
            String json = getStringProperty("orderTypes",null);

            orderTypes = new ArrayList<>();
            if (json != null) {
                try {
                    orderTypes = Json.mapper.readValue(json,
                            TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, OrderType.class));
                } catch (IOException e) {
                    ALog.w(this,e,"error reading order types from string: %s",json);
                }
            }

        }

        return orderTypes;
    }

    @Override
    public OrderType getOrderType(String typeUuid) {
        OrderType result = null;
        if ( typeUuid != null ) {
            List<OrderType> orderTypes = getOrderTypes();
            for (OrderType ot : orderTypes) {
                if ( ot.id.equals(typeUuid) ) {
                    result = ot;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public OrderType getDefaultOrderType() {
        OrderType result = null;
        List<OrderType> orderTypes = getOrderTypes();
        for (OrderType ot : orderTypes) {
            if ( ot.isDefault ) {
                result = ot;
                break;
            }
        }

        if ( result == null && !orderTypes.isEmpty() ) {
            result = orderTypes.get(0);
        }
        return result;

    }

    @Override
    public List<TipSuggestion> getTipSuggestions() {
        String json = getStringProperty("tipSuggestions",null);
        List<TipSuggestion> list = new ArrayList<>();
        if (json != null) {
            try {
                list = Json.mapper.readValue(json,
                        TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, TipSuggestion.class));
            } catch (IOException e) {
                ALog.w(this,e,"error reading tip suggestions from string: %s",json);
            }
        }
        return list;
    }

    @Override
    public List<MerchantTender> getMerchantTenders() {
        String jsonTenders = getStringProperty("tenders",null);
        ArrayList<MerchantTender> list = new ArrayList<>();
        if (jsonTenders != null) {
            try {
                list = Json.mapper.readValue( jsonTenders,
                        TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, MerchantTender.class));

            } catch (IOException ex) {
                ALog.w(this,"readValue error %s",ex.getLocalizedMessage());
            }
        }
        return list;

    }

    @Override
    public void sendBroadcast(Intent intent) {
	    // Guards the manager reference before forwarding the broadcast to it.
	    if ( merchantManager != null ) {
		    merchantManager.sendBroadcast(intent);
	    }
    }

    @Override
    public String getTimeZone() {
        return getStringProperty("timeZone",null);
    }


    @Override
    public boolean isVat() {
        return getBooleanProperty("isVat",false);
    }

    @Override
    public String getVatTaxName() {
        return getStringProperty("vatTaxName",null);
    }

    @Override
    public String getSupportPhone() {
        return getStringProperty("supportPhone",null);
    }

    @Override
    public String getSupportEmail() {
        return getStringProperty("supportEmail",null);
    }

    @Override
    public boolean getUpdateStock() {
        return getBooleanProperty("updateStock",false);
    }

    @Override
    public void setUpdateStock(boolean updateStock) {
        setBooleanProperty("updateStock",updateStock);
    }

    @Override
    public boolean getTrackStock() {
        return getBooleanProperty("trackStock",false);
    }

    @Override
    public void setTrackStock(boolean trackStock) {
        setBooleanProperty("trackStock",trackStock);
    }

    @Override
    public boolean getPaidAppsFree() {
        return getBooleanProperty("paidAppsFree",false);
    }

    @Override
    public void setPaidAppsFree(boolean paidAppsFree) {
        setBooleanProperty("paidAppsFree",paidAppsFree);
    }

    @Override
    public String getAppBillingSystem() {
        return getStringProperty("appBillingSystem",null);
    }

    @Override
    public String getAbaAccountNumber() {
        return getStringProperty("abaAccountNumber",null);
    }

    @Override
    public String getDdaAccountNumber() {
        return getStringProperty("ddaAccountNumber",null);
    }

    @Override
    public boolean isAllowClockOutWithOpenOrders() {
        // Defaults to true, like logInClockInPrompt below, so both stay on until a false value is
        // stored.
        return getBooleanProperty("allowClockOutWithOpenOrders",true);
    }

    @Override
    public void setAllowClockOutWithOpenOrders(boolean value) {
        setBooleanProperty("allowClockOutWithOpenOrders", value);
    }

    @Override
    public boolean isPromptForClockInAfterLogIn() {
        return getBooleanProperty("logInClockInPrompt",true);
    }

    @Override
    public void setPromptForClockInAfterLogIn(boolean value) {
        setBooleanProperty("logInClockInPrompt", value);
    }

    @Override
    public String getAccountType() {
        return getStringProperty("accountType",null);
    }

    @Override
    public List<Module> getModules() {
        List<Module> moduleList;

        String modulesJson = getStringProperty("modules", null);
        if (modulesJson != null) {
            try {
                JSONArray array = new JSONArray(modulesJson);
                if (array != null) {
                    moduleList = new ArrayList<Module>();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            moduleList.add(Module.valueOf(array.getString(i).toUpperCase()));
                        } catch (IllegalArgumentException e) {
                            ALog.e(this, "Module name %s is not defined in Module enum", array.getString(i));
                        }
                    }
                    return moduleList;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Arrays.asList(Module.values());
    }

    @Override
    public boolean getHasDefaultEmployee(boolean value) {
        return getBooleanProperty("hasDefaultEmployee", false);
    }

    @Override
    public int getPinLength(int value) {
        // The argument is the default used when no pinLength int is stored.
        return getIntegerProperty("pinLength", value);
    }

    @Override
    public String getLogoUrl() {
        return getStringProperty("logoUrl",null);
    }

    @Override
    public String getReceiptLogoUrl() {
        return getStringProperty("receiptLogoUrl",null);
    }


}
