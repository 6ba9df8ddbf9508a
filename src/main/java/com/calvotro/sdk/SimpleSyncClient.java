package com.calvotro.sdk;

import android.content.Context;

/**
 * Base of the clients that read a synced provider of the engine; a subclass names the provider's
 * authority.
 */
public abstract class SimpleSyncClient {
  protected final Context mContext;

  public SimpleSyncClient(Context context) {
    mContext = context;
  }

  protected abstract String getAuthority();
}
