// Stand-in for the engine app's merchant service: merchants, their properties, the active employee, endpoint calls.
package com.calvotro.engine.services;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.OrderTitle;
import com.calvotro.sdk.service.IEndpointCallback;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.service.IMerchantManagerCallback;
import com.calvotro.sdk.v1.merchant.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine app's merchant service (IMerchantManager, bound by MerchantManagerImpl):
 * the merchants with their properties (the Clover data bundle, keys as MerchantImpl and
 * v1 Merchant read them) and local properties (device state; the active merchant's are mirrored
 * into the merchants provider's localproperties rows, name/value), the active employee (read from
 * and mirrored into the provider's employees table, column active), PIN lookup, requests and
 * endpoint calls (recorded; answered from setEndpointResponse, else a 404 failure).
 */
public class MerchantService extends IMerchantManager.Stub {
  private static final String TAG = "MerchantService";
  public static final String SAMPLE_MERCHANT_NAME = "Sample Store";

  private final Map<String, Bundle[]> merchants = new LinkedHashMap<String, Bundle[]>();
  private String activeMerchantId = EngineDatabase.MERCHANT_ID;
  private boolean localLoaded;
  private String activeEmployeeId;
  private boolean employeeLoaded;

  private final List<IMerchantManagerCallback> callbacks = new CopyOnWriteArrayList<IMerchantManagerCallback>();
  private final Map<String, String> endpointResponses = new HashMap<String, String>();
  private final List<String[]> endpointCalls = new CopyOnWriteArrayList<String[]>();
  private final List<Bundle> requests = new CopyOnWriteArrayList<Bundle>();
  private CloverService clover;
  private EmployeeService employees;

  MerchantService() {
    merchants.put(EngineDatabase.MERCHANT_ID, new Bundle[] {sampleProperties(), sampleLocalProperties()});
  }

  void attach(CloverService clover, EmployeeService employees) {
    this.clover = clover;
    this.employees = employees;
  }

  private static Bundle sampleProperties() {
    Bundle p = new Bundle();
    p.putString("id", EngineDatabase.MERCHANT_ID);
    p.putString("name", SAMPLE_MERCHANT_NAME);
    p.putString("defaultCurrency", "USD");
    p.putString("locale", "en_US");
    p.putString("timeZone", "America/Los_Angeles");
    p.putBoolean("isVat", false);
    p.putBoolean("trackStock", false);
    p.putString("merchantPlanId", "REGISTER");
    JSONArray modules = new JSONArray();
    for (Module m : Module.values()) {
      modules.put(m.name());
    }
    p.putString("modules", modules.toString());
    p.putString("address1", "100 Main Street");
    p.putString("city", "Sunnyvale");
    p.putString("state", "CA");
    p.putString("zip", "94085");
    p.putString("country", "US");
    p.putString("phoneNumber", "(408) 555-0100");
    p.putString("baseWebUrl", "https://www.calvotro.com");
    p.putString("orderTitle", OrderTitle.NONE.name());
    p.putInt("orderTitleMax", 99);
    p.putInt("pinLength", 4);
    p.putBoolean("notesOnOrders", false);
    p.putBoolean("stayInCategory", false);
    p.putBoolean("removeTaxEnabled", false);
    p.putBoolean("groupLineItems", false);
    p.putBoolean("tipsEnabled", false);
    p.putBoolean("onPaperTipSignatures", false);
    p.putBoolean("autoPrint", false);
    p.putBoolean("marketingEnabled", false);
    p.putBoolean("cashManagementEnabled", true);
    p.putBoolean("hasDefaultEmployee", false);
    p.putBoolean("hasMerchantGateway", false);
    p.putString("tenders", tenders().toString());
    p.putString("orderTypes", orderTypes().toString());
    return p;
  }

  private static JSONArray tenders() {
    JSONArray a = new JSONArray();
    a.put(tender(MerchantTender.CASH, "Cash", true));
    a.put(tender(MerchantTender.CREDIT_CARD, "Credit Card", false));
    a.put(tender(MerchantTender.CHECK, "Check", true));
    return a;
  }

  private static JSONObject tender(String labelKey, String label, boolean opensCashDrawer) {
    try {
      return new JSONObject().put("id", Ids.nextBase32Id()).put("editable", false).put("labelKey", labelKey)
          .put("label", label).put("opensCashDrawer", opensCashDrawer).put("enabled", true).put("visible", true);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static JSONArray orderTypes() {
    JSONArray a = new JSONArray();
    a.put(orderType("Dine In", true, true));
    a.put(orderType("To Go", false, false));
    return a;
  }

  private static JSONObject orderType(String label, boolean isDefault, boolean taxable) {
    try {
      return new JSONObject().put("id", Ids.nextBase32Id()).put("label", label).put("isDefault", isDefault)
          .put("isTaxable", taxable).put("isDeleted", false).put("isQsr", false).put("isFsr", false).put("isRetail", false);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Bundle sampleLocalProperties() {
    Bundle l = new Bundle();
    l.putBoolean("isTesting", false);
    l.putBoolean("isSyncing", false);
    l.putString("connectionStatus", "CONNECTED");
    l.putString("target", "prod");
    l.putString("deviceId", EngineDatabase.DEVICE_ID);
    return l;
  }

  /**
   * The stored bundles of a merchant ({properties, local properties}), null for an unknown id.
   * The account, added by the engine installer, is filled in once it exists; the active merchant's
   * local properties take the provider's stored rows on first use.
   */
  private synchronized Bundle[] data(String merchantId) {
    Bundle[] d = merchantId != null ? merchants.get(merchantId) : null;
    if (d == null) {
      return null;
    }
    Account account = EngineServices.account();
    if (account != null && !d[0].containsKey("account")) {
      d[0].putParcelable("account", account);
      d[1].putString("accountName", account.name);
    }
    if (!localLoaded && merchantId.equals(activeMerchantId)) {
      localLoaded = true;
      Cursor c = query(MerchantsContract.LocalProperties.CONTENT_URI, null, null);
      if (c != null) {
        try {
          int name = c.getColumnIndex("name");
          int value = c.getColumnIndex("value");
          while (name >= 0 && value >= 0 && c.moveToNext()) {
            String v = c.getString(value);
            if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
              d[1].putBoolean(c.getString(name), Boolean.parseBoolean(v));
            } else {
              d[1].putString(c.getString(name), v);
            }
          }
        } finally {
          c.close();
        }
      }
    }
    return d;
  }

  // ---- merchants

  @Override
  public void registerCallback(IMerchantManagerCallback callback) {
    if (callback != null && !callbacks.contains(callback)) {
      callbacks.add(callback);
    }
  }

  @Override
  public void unregisterCallback(IMerchantManagerCallback callback) {
    callbacks.remove(callback);
  }

  @Override
  public synchronized String getActiveMerchantId() {
    return activeMerchantId;
  }

  @Override
  public boolean setActiveMerchantId(String merchantId) {
    String name;
    synchronized (this) {
      if (merchantId == null || !merchants.containsKey(merchantId)) {
        return false;
      }
      activeMerchantId = merchantId;
      localLoaded = false;
      name = merchants.get(merchantId)[0].getString("name");
    }
    for (IMerchantManagerCallback cb : callbacks) {
      try {
        cb.onActiveChanged(merchantId, name);
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "onActiveChanged", e);
      }
    }
    return true;
  }

  @Override
  public synchronized String[] getMerchantIds() {
    return merchants.keySet().toArray(new String[0]);
  }

  /**
   * Adds the merchant named by the payload's "merchantId" (and "merchantName"); the payload's
   * ResultReceiver "callback" gets 1 with the id, or 2 with an errorCode when no id is given.
   */
  @Override
  public boolean addMerchant(Bundle payload) {
    ResultReceiver receiver = payload != null ? (ResultReceiver) payload.getParcelable("callback") : null;
    String id = payload != null ? payload.getString("merchantId") : null;
    Bundle result = new Bundle();
    if (TextUtils.isEmpty(id)) {
      result.putInt("errorCode", 400);
      result.putString("message", "no merchantId");
      if (receiver != null) {
        receiver.send(2, result);
      }
      return false;
    }
    String name = payload.getString("merchantName", id);
    synchronized (this) {
      if (!merchants.containsKey(id)) {
        Bundle p = new Bundle();
        p.putString("id", id);
        p.putString("name", name);
        p.putString("defaultCurrency", "USD");
        merchants.put(id, new Bundle[] {p, new Bundle()});
      }
    }
    for (IMerchantManagerCallback cb : callbacks) {
      try {
        cb.onMerchantAdded(id, name);
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "onMerchantAdded", e);
      }
    }
    if (receiver != null) {
      result.putString("merchantId", id);
      receiver.send(1, result);
    }
    return true;
  }

  /** Recorded (see requests()); the engine's order summary sync has nothing to answer here. */
  @Override
  public Bundle request(String merchantId, Bundle request) {
    Bundle copy = request != null ? new Bundle(request) : new Bundle();
    copy.putString("merchantId", merchantId);
    requests.add(copy);
    return new Bundle();
  }

  // ---- properties

  @Override
  public Bundle getProperties(String merchantId) {
    Bundle[] d = data(merchantId);
    synchronized (this) {
      return d != null ? new Bundle(d[0]) : null;
    }
  }

  /** Never null: MerchantImpl clones what it gets. */
  @Override
  public Bundle getLocalProperties(String merchantId) {
    Bundle[] d = data(merchantId);
    synchronized (this) {
      return d != null ? new Bundle(d[1]) : new Bundle();
    }
  }

  @Override
  public void setProperties(String merchantId, Bundle properties) {
    Bundle[] d = data(merchantId);
    if (d == null || properties == null) {
      return;
    }
    synchronized (this) {
      d[0].putAll(properties);
    }
    Bundle changed = new Bundle(properties);
    for (IMerchantManagerCallback cb : callbacks) {
      try {
        cb.onMerchantPropertiesChanged(merchantId, new Bundle(changed));
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "onMerchantPropertiesChanged", e);
      }
    }
    if (clover != null && merchantId.equals(getActiveMerchantId())) {
      clover.notifyChanged(changed, false);
    }
  }

  @Override
  public void setLocalProperties(String merchantId, Bundle localProperties) {
    Bundle[] d = data(merchantId);
    if (d == null || localProperties == null) {
      return;
    }
    synchronized (this) {
      d[1].putAll(localProperties);
    }
    boolean active = merchantId.equals(getActiveMerchantId());
    if (active) {
      for (String key : localProperties.keySet()) {
        mirrorLocalProperty(key, localProperties.get(key));
      }
    }
    Bundle changed = new Bundle(localProperties);
    for (IMerchantManagerCallback cb : callbacks) {
      try {
        cb.onMerchantLocalPropertiesChanged(merchantId, new Bundle(changed));
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "onMerchantLocalPropertiesChanged", e);
      }
    }
    if (clover != null && active) {
      clover.notifyChanged(changed, true);
    }
  }

  /** The local property as a name/value row of the merchants provider (read by TaskQueueHelper). */
  private void mirrorLocalProperty(String name, Object value) {
    try {
      Uri uri = EngineServices.withAccount(MerchantsContract.LocalProperties.CONTENT_URI);
      ContentValues values = new ContentValues();
      values.put("value", value != null ? String.valueOf(value) : null);
      if (EngineServices.resolver().update(uri, values, "name=?", new String[] {name}) == 0) {
        values.put("name", name);
        EngineServices.resolver().insert(uri, values);
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "local property " + name + " not stored in the provider: " + e);
    }
  }

  // ---- employees (bundles as EmployeeImpl reads them)

  @Override
  public Bundle getEmployee(String merchantId, String employeeId) {
    if (data(merchantId) == null) {
      return null;
    }
    String id = employeeId != null ? employeeId : activeEmployeeId();
    return id != null ? employeeById(id) : null;
  }

  @Override
  public Bundle findEmployeeIdByPin(String merchantId, String pin) {
    if (data(merchantId) == null || TextUtils.isEmpty(pin)) {
      return null;
    }
    for (Bundle b : employeeRows()) {
      if (pin.equals(b.getString("employeeUnhashedPin"))) {
        return b;
      }
    }
    return null;
  }

  @Override
  public Bundle setActiveEmployee(String merchantId, String employeeId) {
    if (data(merchantId) == null) {
      return null;
    }
    return setActiveEmployee(employeeId);
  }

  /** Makes the employee active (null: logs out) and tells the listeners; null for an unknown id. */
  Bundle setActiveEmployee(String employeeId) {
    Bundle employee = employeeId != null ? employeeById(employeeId) : null;
    if (employeeId != null && employee == null) {
      return null;
    }
    synchronized (this) {
      activeEmployeeId = employeeId;
      employeeLoaded = true;
    }
    try {
      Uri uri = EngineServices.withAccount(MerchantsContract.Employees.CONTENT_URI);
      ContentValues off = new ContentValues();
      off.put("active", 0);
      EngineServices.resolver().update(uri, off, "active=?", new String[] {"1"});
      if (employeeId != null) {
        ContentValues on = new ContentValues();
        on.put("active", 1);
        EngineServices.resolver().update(uri, on, "id=?", new String[] {employeeId});
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "active employee not stored in the provider: " + e);
    }
    String merchantId = getActiveMerchantId();
    for (IMerchantManagerCallback cb : callbacks) {
      try {
        cb.onMerchantEmployeesChanged(merchantId, employee != null ? new Bundle(employee) : new Bundle());
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "onMerchantEmployeesChanged", e);
      }
    }
    if (employees != null) {
      employees.notifyChanged(employee);
    }
    return employee;
  }

  /** The active employee's id: at first the provider's active row, else its first ADMIN, else its first. */
  String activeEmployeeId() {
    synchronized (this) {
      if (employeeLoaded) {
        return activeEmployeeId;
      }
    }
    List<Bundle> rows = employeeRows();
    Bundle chosen = null;
    for (Bundle b : rows) {
      if (b.getBoolean("employeeIsActive")) {
        chosen = b;
        break;
      }
    }
    for (Bundle b : rows) {
      if (chosen == null && "ADMIN".equals(b.getString("employeeRole"))) {
        chosen = b;
      }
    }
    if (chosen == null && !rows.isEmpty()) {
      chosen = rows.get(0);
    }
    synchronized (this) {
      if (!employeeLoaded && !rows.isEmpty()) {
        employeeLoaded = true;
        activeEmployeeId = chosen.getString("employeeId");
      }
      return employeeLoaded ? activeEmployeeId : null;
    }
  }

  Bundle employeeById(String id) {
    for (Bundle b : employeeRows()) {
      if (id.equals(b.getString("employeeId"))) {
        return b;
      }
    }
    return null;
  }

  /** The provider's employee rows; employeeIsActive is the row's active flag until one is chosen here. */
  private List<Bundle> employeeRows() {
    List<Bundle> rows = new ArrayList<Bundle>();
    Cursor c = query(MerchantsContract.Employees.CONTENT_URI, null, null);
    if (c == null) {
      return rows;
    }
    boolean loaded;
    String active;
    synchronized (this) {
      loaded = employeeLoaded;
      active = activeEmployeeId;
    }
    try {
      while (c.moveToNext()) {
        Bundle b = new Bundle();
        String id = string(c, "id", "uuid");
        b.putString("employeeId", id);
        b.putString("employeeName", string(c, "name"));
        b.putString("employeeNickname", string(c, "nickname"));
        b.putString("employeeRole", string(c, "role"));
        b.putString("employeeEmail", string(c, "email"));
        String pin = string(c, "pin", "unhashed_pin");
        b.putString("employeeUnhashedPin", pin);
        b.putBoolean("employeePinSet", !TextUtils.isEmpty(pin));
        b.putBoolean("employeeIsActive", loaded ? id != null && id.equals(active) : "1".equals(string(c, "active")));
        rows.add(b);
      }
    } finally {
      c.close();
    }
    return rows;
  }

  // ---- endpoints

  @Override
  public boolean get(String merchantId, String endpoint, IEndpointCallback callback) {
    return answer(merchantId, endpoint, null, callback);
  }

  @Override
  public boolean post(String merchantId, String endpoint, String body, IEndpointCallback callback) {
    return answer(merchantId, endpoint, body, callback);
  }

  private boolean answer(String merchantId, String endpoint, String body, IEndpointCallback callback) {
    endpointCalls.add(new String[] {merchantId, endpoint, body});
    String response;
    synchronized (this) {
      response = endpointResponses.get(endpoint);
    }
    try {
      if (callback != null) {
        if (response != null) {
          callback.onSuccess(response);
        } else {
          callback.onFailure(404, "no response for " + endpoint, null);
        }
      }
    } catch (RemoteException e) {
      Log.w(TAG, "endpoint callback", e);
    }
    return true;
  }

  // ---- for tests

  /** The body get and post answer for endpoint (null: they fail with 404). */
  public synchronized void setEndpointResponse(String endpoint, String response) {
    endpointResponses.put(endpoint, response);
  }

  /** Each get and post made: {merchantId, endpoint, body (null for a get)}. */
  public List<String[]> endpointCalls() {
    return new ArrayList<String[]>(endpointCalls);
  }

  /** Each request made through the merchant or the clover service, with its merchantId. */
  public List<Bundle> requests() {
    return new ArrayList<Bundle>(requests);
  }

  void recordRequest(Bundle request) {
    requests.add(request);
  }

  // ---- provider helpers

  private static Cursor query(Uri uri, String selection, String[] args) {
    try {
      return EngineServices.resolver().query(EngineServices.withAccount(uri), null, selection, args, null);
    } catch (RuntimeException e) {
      Log.w(TAG, "query " + uri + ": " + e);
      return null;
    }
  }

  /** The first of the named columns the row has, as a string (null when none). */
  static String string(Cursor c, String... columns) {
    for (String column : columns) {
      int i = c.getColumnIndex(column);
      if (i >= 0) {
        return c.getString(i);
      }
    }
    return null;
  }
}
