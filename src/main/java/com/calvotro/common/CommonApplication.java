/*
 * Application base class. At creation it sets up logging and crash reporting, registers two
 * broadcast receivers, stores itself in the static appContext and creates an empty CombosHelper. A
 * STOP_ALL broadcast destroys the merchant manager and drops the cached merchant, and an
 * ENGINE_INSTALL_COMPLETE broadcast calls getMerchantManager(). onTerminate unregisters both
 * receivers and the crash reporter. isSystemSecure and isAnalytics compute their answer once and
 * cache it in a Boolean field, where null means not yet computed.
 */
package com.calvotro.common;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CombosHelper;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.api.CustomDiscount;

import java.util.ArrayList;

@Deprecated
public class CommonApplication extends MerchantApplication {
  @Deprecated
  public static Context appContext;
  private CombosHelper mCombosHelper = null;

  private Boolean analytics = null;

  private Boolean systemSecure = null;

  private static final String TAG = "CommonApplication";

  private final BroadcastReceiver mStopBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ALog.i(CommonApplication.this, "StopBroadcastReceiver");
      // The cached merchant is cleared only when a manager exists; if there is none, the broadcast
      // changes nothing.
      if (mMerchantManager != null) {
        mMerchantManager.destroy();
        mMerchant = null;
      }
    }
  };

  private final BroadcastReceiver mEngineInstalledBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ALog.i(CommonApplication.this, "EngineInstalledBroadcastReceiver");
      getMerchantManager();
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    LogConfig.init(this);

    // Clear the merchant cache
    registerReceiver(mStopBroadcastReceiver, new IntentFilter("com.calvotro.intent.action.STOP_ALL"));
    registerReceiver(mEngineInstalledBroadcastReceiver,
        new IntentFilter("com.calvotro.intent.action.ENGINE_INSTALL_COMPLETE"));
    Reporter.getInstance(this).register();
    // Static accessors read this field, so they see no application until onCreate gets here.
    appContext = this;
    mCombosHelper = new CombosHelper(new ArrayList());
    ALog.i(this, "debug enabled = %s", Boolean.valueOf(LogConfig.DEBUG));
    if (LogConfig.DEBUG) {
      // Turn on debug logging for loader framework
      LoaderManager.enableDebugLogging(true);
    }
  }

  @Override
  public void onTerminate() {
    unregisterReceiver(mEngineInstalledBroadcastReceiver);
    unregisterReceiver(mStopBroadcastReceiver);
    Reporter.getInstance(getApplicationContext()).unregister();
    super.onTerminate();
  }

  public static CombosHelper getCombosHelper() {
    // Returns null if onCreate has not yet set appContext, or if appContext is some other kind of
    // Context.
    return appContext != null && appContext instanceof CommonApplication ? ((CommonApplication) appContext).mCombosHelper : null;
  }

  @Deprecated
  public static Merchant getActiveMerchant() {
    return MerchantApplication.getMerchant(appContext);
  }

  @Deprecated
  public static CustomDiscount getCustomDiscount(String id) {
    // Returns null for every id.
    return null;
  }

  public boolean isSystemSecure() {
    // The property is read at most once per application instance, and later calls reuse the cached
    // result.
    if (systemSecure == null) {
      // A missing property defaults to "0", i.e. not secure.
      systemSecure = "1".equals(SystemProperties.get(this, "ro.secure", "0"));
    }

    return systemSecure;
  }

  public boolean isAnalytics() {
    if (analytics == null) {
      // Analytics stay on unless the manifest metaData holds an "analytics" entry that is a
      // Boolean; a false value there turns them off. A missing package also keeps the default.
      analytics = true;
      try {
        ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        // Does this application opt out of analytics?
        if (applicationInfo.metaData != null) {
          Boolean analyticsValue = (Boolean)applicationInfo.metaData.get("analytics");
          if (analyticsValue != null) {
            analytics = analyticsValue;
          }
        }
      } catch (PackageManager.NameNotFoundException nnfe) {
        // Keep the default.
      }
      // Logged only on the first call, when the value is computed.
      ALog.i(this, "analytics? %b, for package: %s", analytics, getPackageName());
    }
    return analytics;
  }
}
