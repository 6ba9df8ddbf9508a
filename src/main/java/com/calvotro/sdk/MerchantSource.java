package com.calvotro.sdk;

/**
 * Something (usually an activity) that hands out the active merchant.
 */
public interface MerchantSource {
  Merchant getMerchant();
}
