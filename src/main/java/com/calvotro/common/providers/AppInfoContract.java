/*
 * Defines the base content URI for the app-info provider and, in nested interfaces, the
 * column-name strings for support-code seeds, app records and app-to-USB-device links. Queries
 * against the provider pair AUTHORITY_URI with these names; the interfaces hold only constants, so
 * nothing here runs.
 */
package com.calvotro.common.providers;

import android.net.Uri;

public final class AppInfoContract {
  /**
   * Base URI of the com.calvotro.apps provider. The interfaces below hold plain column-name strings.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.apps");

  public interface SupportCodeSeedColumns {
    /**
     * Same string as AppInfoColumns.DEVELOPER_ID, so both column sets use developer_id.
     */
    String DEVELOPER_ID = "developer_id";
    String MERCHANT_ID = "merchant_id";
    String ID = "id";
    String SEED = "seed";
  }

  public interface AppInfoColumns {
    String PACKAGE = "package";
    String NAME = "name";
    String VERSION_NAME = "version_name";
    String VERSION_CODE = "version_code";
    String UUID = "uuid";
    String SYSTEM_APP = "system_app";
    String DATE = "date";
    String DETAILS_URL = "details_url";
    String APK_URL = "apk_url";
    String SUPPORT_URL = "support_url";
    String SUPPORT_EMAIL = "support_email";
    String SUPPORT_PHONE = "support_phone";
    /**
     * A separate column from VERSION_CODE; both hold version codes under different names.
     */
    String CURRENT_VERSION_CODE = "current_version_code";
    String HASH = "hash";
    String DELETED = "deleted";
    String LAUNCHABLE = "launchable";
    // Download manager id.
    String DOWNLOAD_MANAGER_ID = "download_manager_id";
    String LOCAL_FILE_PATH = "local_file_path";
    String DOWNLOAD_COMPLETE = "download_complete";
    String SORT_ORDER = "sort_order";
    String DEVELOPER_ID = "developer_id";
  }

  public interface AppUsbDeviceColumns {

    /**
     * Each row ties a USB vendor and product id pair to an app given by package and uuid, plus a
     * flag column.
     */
    String VENDOR_ID = "vendor_id";
    String PRODUCT_ID = "product_id";
    String APP_PACKAGE = "app_package";
    String APP_UUID = "app_uuid";
    String OPEN_APP_MARKET_IF_NOT_INSTALLED = "open_app_market_if_not_installed";

  }
}
