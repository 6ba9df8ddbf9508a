package com.calvotro.sdk.resellers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.SimpleSyncClient;
import com.calvotro.sdk.v3.resellers.BrandAsset;

/**
 * Client for retrieving branded assets, such as logos, to be used in apps.
 */
public class BrandAssetsSyncClient extends SimpleSyncClient {

  public static final String AUTHORITY = "com.calvotro.brand_assets";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public static final String METHOD_GET_ASSET = "get_asset";
  public static final String TYPE_COLOR_LOGO = "COLOR_LOGO";
  public static final String TYPE_WHITE_LOGO = "WHITE_LOGO";

  public static final String EXTRA_TYPE = "type";
  public static final String EXTRA_ASSET = "asset";

  @Override protected String getAuthority() {
    return AUTHORITY;
  }

  public BrandAssetsSyncClient(Context context) {
    super(context);
  }

  /**
   * Get the BrandAsset object by asset type
   *
   * @param context
   * @param type the type of the asset to retrieve. Ex., TYPE_COLOR_LOGO
   * @return the BrandAsset object, or null if the asset was not found
   *
   * @see  BrandAssetsSyncClient#TYPE_COLOR_LOGO
   * @see  BrandAssetsSyncClient#TYPE_WHITE_LOGO
   */
  public static BrandAsset getBrandAsset(Context context, String type) {
    try {
      // The type goes in the extras under EXTRA_TYPE. A missing provider or an error on the
      // provider side throws and lands in the catch below.
      Bundle extras = new Bundle();
      extras.putString(EXTRA_TYPE, type);
      Bundle bundle = context.getContentResolver().call(AUTHORITY_URI, METHOD_GET_ASSET, null, extras);
      if (bundle != null) {
        String jsonString = bundle.getString(EXTRA_ASSET);
        // A missing or empty asset string means not found.
        if (!TextUtils.isEmpty(jsonString)) {
          return new BrandAsset(jsonString);
        }
      }
    } catch (Exception e) {
      // Errors are logged and reported as null, the same as a missing asset.
      ALog.e(BrandAssetsSyncClient.class, e, "error in getBrandAsset");
    }
    return null;
  }
}
