package com.calvotro.sdk.v1.merchant;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Read-only view of a merchant over the Clover object's bundles. Everything read here is merchant
 * configuration in the data bundle: "id", "name", "account", "defaultCurrency", "isVat",
 * "trackStock", "merchantPlanId", "modules"; the local (device state) bundle is not read.
 */
public class Merchant {
  private static final String TAG = "Merchant";
  private final Bundle data;

  public Merchant(Bundle data, Bundle localData) {
    this.data = data != null ? data : new Bundle();
  }

  public String getId() {
    return data.getString("id", null);
  }

  public String getName() {
    return data.getString("name", null);
  }

  public Account getAccount() {
    return (Account) data.getParcelable("account");
  }

  /** The merchant's default currency; USD when none (or an unknown code) is stored. */
  public Currency getCurrency() {
    try {
      return Currency.getInstance(data.getString("defaultCurrency", "USD"));
    } catch (IllegalArgumentException e) {
      return Currency.getInstance("USD");
    }
  }

  public boolean isVat() {
    return data.getBoolean("isVat", false);
  }

  public boolean isTrackStockEnabled() {
    return data.getBoolean("trackStock", false);
  }

  public String getMerchantPlanId() {
    return data.getString("merchantPlanId", null);
  }

  /**
   * The modules named in the "modules" JSON array (unknown names skipped); every module when the
   * value is absent or not an array.
   */
  public List<Module> getModules() {
    String json = data.getString("modules", null);
    if (json != null) {
      try {
        JSONArray array = new JSONArray(json);
        List<Module> modules = new ArrayList<Module>();
        for (int i = 0; i < array.length(); i++) {
          try {
            modules.add(Module.valueOf(array.getString(i).toUpperCase(Locale.US)));
          } catch (IllegalArgumentException e) {
            Log.w(TAG, "unknown module " + array.getString(i));
          }
        }
        return modules;
      } catch (JSONException e) {
        Log.w(TAG, "modules: " + e);
      }
    }
    return Arrays.asList(Module.values());
  }
}
