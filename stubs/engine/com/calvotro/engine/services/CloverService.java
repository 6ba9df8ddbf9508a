// Stand-in for the engine app's Clover service: the merchant's Clover record, its setters and change listeners.
package com.calvotro.engine.services;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.ICloverListener2;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine app's Clover service (ICloverService, bound by CloverConnector): the
 * Clover record over the active merchant's properties and local properties as MerchantService
 * keeps them, the setters writing those (so the merchant service and the next getClover see
 * them), change listeners told the changed keys on the thread of the change, requests recorded,
 * and apps by package name (registered with putApp; 404 for others).
 */
public class CloverService extends ICloverService.Stub {
  private static final String TAG = "CloverService";

  private final MerchantService merchants;
  private final List<ICloverListener2> listeners = new CopyOnWriteArrayList<ICloverListener2>();
  private final Map<String, String> apps = new HashMap<String, String>();

  CloverService(MerchantService merchants) {
    this.merchants = merchants;
  }

  /** A fresh Clover each time: the connector changes its cached one in place. */
  @Override
  public Clover getClover(ResultStatus status) {
    String id = merchants.getActiveMerchantId();
    Bundle data = merchants.getProperties(id);
    if (data == null) {
      status.setStatus(ResultStatus.NOT_FOUND, "no active merchant");
      return null;
    }
    return new Clover(data, merchants.getLocalProperties(id));
  }

  @Override
  public void setTestMode(boolean testMode, ResultStatus status) {
    Bundle b = new Bundle();
    b.putBoolean("isTesting", testMode);
    merchants.setLocalProperties(merchants.getActiveMerchantId(), b);
  }

  /** Clover reads the swiper from the properties, MerchantImpl from the local properties. */
  @Override
  public void setCardSwiper(String value, ResultStatus status) {
    Bundle b = new Bundle();
    b.putString("cardSwiper", value);
    merchants.setProperties(merchants.getActiveMerchantId(), b);
    merchants.setLocalProperties(merchants.getActiveMerchantId(), b);
  }

  @Override
  public void setNotesOnOrder(boolean value, ResultStatus status) {
    setProperty("notesOnOrders", value);
  }

  @Override
  public void setStayInCategory(boolean value, ResultStatus status) {
    setProperty("stayInCategory", value);
  }

  @Override
  public void setRemoveTaxEnabled(boolean value, ResultStatus status) {
    setProperty("removeTaxEnabled", value);
  }

  @Override
  public void setGroupLineItems(boolean value, ResultStatus status) {
    setProperty("groupLineItems", value);
  }

  private void setProperty(String key, boolean value) {
    Bundle b = new Bundle();
    b.putBoolean(key, value);
    merchants.setProperties(merchants.getActiveMerchantId(), b);
  }

  /** Recorded with the merchant's requests (MerchantService.requests()); nothing to answer here. */
  @Override
  public Bundle request(Bundle data, ResultStatus status) {
    Bundle copy = data != null ? new Bundle(data) : new Bundle();
    copy.putString("merchantId", merchants.getActiveMerchantId());
    merchants.recordRequest(copy);
    return new Bundle();
  }

  @Override
  public void addListener2(ICloverListener2 listener, ResultStatus status) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  @Override
  public void removeListener2(ICloverListener2 listener, ResultStatus status) {
    listeners.remove(listener);
  }

  /** Tells the listeners the changed keys of the properties (local: of the local properties). */
  void notifyChanged(Bundle changed, boolean local) {
    for (ICloverListener2 l : listeners) {
      try {
        if (local) {
          l.onLocalPropertiesChanged(new Bundle(changed));
        } else {
          l.onPropertiesChanged(new Bundle(changed));
        }
      } catch (RemoteException | RuntimeException e) {
        Log.w(TAG, "listener", e);
      }
    }
  }

  @Override
  public App getAppByPackageName(String packageName, ResultStatus status) {
    String json;
    synchronized (this) {
      json = packageName != null ? apps.get(packageName) : null;
    }
    if (json == null) {
      status.setStatus(ResultStatus.NOT_FOUND, "no app " + packageName);
      return null;
    }
    try {
      return new App(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** For tests: the app record getAppByPackageName answers for packageName. */
  public synchronized void putApp(String packageName, App app) {
    apps.put(packageName, app.getJSONObject().toString());
  }

  /** For tests: the number of registered change listeners. */
  public int listenerCount() {
    return listeners.size();
  }
}
