package com.calvotro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.impl.MerchantManagerImpl;

/**
 * The merchants on the device, reached through the engine's merchant service. Get it with
 * get(Context, OnMerchantManagerReadyListener); it arrives in the listener once bound.
 */
public abstract class MerchantManager {

  /** Told when the manager is bound, or with null when the service went away first. */
  public interface OnMerchantManagerReadyListener {
    void onMerchantManagerReady(MerchantManager merchantManager);
  }

  /** Told when the active merchant changes and when merchants are added or removed. */
  public interface OnActiveMerchantChangedListener {
    void onActiveMerchantChanged(Merchant merchant);

    void onMerchantAdded(Merchant merchant);

    void onMerchantRemoved(String merchantId, String merchantName);
  }

  /** Progress and outcome of addMerchant. */
  public interface AddMerchantCallback {
    void onUpdate(String merchantName, boolean callCsEnabled);

    void onSuccess(Merchant merchant);

    void onFailure(int errorCode, String message);
  }

  /**
   * Binds the engine's merchant service; the manager is handed to listener when bound. Returns
   * the bindService result.
   */
  public static boolean get(Context context, OnMerchantManagerReadyListener listener) {
    return MerchantManagerImpl.get(context, listener);
  }

  public abstract void addOnActiveMerchantChangedListener(OnActiveMerchantChangedListener listener);

  public abstract void removeOnActiveMerchantChangedListener(OnActiveMerchantChangedListener listener);

  /** Unbinds the service. */
  public abstract void destroy();

  public abstract boolean isBound();

  public abstract Merchant getActive();

  public abstract Merchant[] getMerchants();

  public abstract Merchant getMerchant(String merchantId);

  public abstract boolean addMerchant(Bundle payload);

  public abstract boolean addMerchant(Bundle payload, AddMerchantCallback callback);

  public abstract void sendBroadcast(Intent intent);
}
