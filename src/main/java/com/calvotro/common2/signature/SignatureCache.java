package com.calvotro.common2.signature;

import android.content.Context;

import com.calvotro.common2.ParcelableCache;
import com.calvotro.common2.Signature2;

/**
 * Signatures taken on this device, kept by payment id, for when the payment device cannot give a
 * payment's signature back.
 */
public class SignatureCache {

  private static SignatureCache sInstance;

  private final ParcelableCache<Signature2> cache;

  private SignatureCache(Context context) {
    cache = new ParcelableCache<Signature2>(context.getApplicationContext(), "signatures", Signature2.CREATOR);
  }

  public static synchronized SignatureCache getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new SignatureCache(context);
    }
    return sInstance;
  }

  public void put(String paymentId, Signature2 signature) {
    cache.put(paymentId, signature);
  }

  /** Null when no signature is kept for the payment. */
  public Signature2 get(String paymentId) {
    return paymentId == null ? null : cache.get(paymentId);
  }
}
