/*
 * Base for metric recorders that batch values in memory and write them to the metrics content
 * provider later. The constructor captures the application context, an app-specific name prefix,
 * the version code, the merchant id and a fixed list of standard tags. A subclass calls
 * queueFlushDelayed when its cache turns non-empty. The posted runnable runs on the main looper,
 * rechecks the account and provider, then calls the subclass's queueFlushNow. shouldSendMetrics
 * gates each write on both checks.
 */
package com.calvotro.common.metrics;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calvotro.common.analytics.ALog;
import com.calvotro.config.CloverConfig;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform;
import com.calvotro.settings.CloverSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

abstract class DelayedMetrics {
  protected final Context mContext;
  protected final String mAppPrefix;
  protected final String mMerchantId;
  protected final int mAppVersionCode;
  protected final Handler mMainHandler;
  protected final ContentResolver mResolver;
  /**
   * These flags are not final: once true they stay true, but while false the delayed flush probes
   * again. A device that gains the account or the provider later therefore starts sending.
   */
  private boolean mHasCloverAccount;
  private boolean mHasMetricsProvider;
  @Deprecated
  protected final List<Tag> mStandardTags;

  public DelayedMetrics(Context context) {
    // Holding the application context rather than the passed one keeps this long-lived instance
    // from retaining a short-lived component.
    mContext = context.getApplicationContext();

    // Take off "com.calvotro" prefix and add "app" prefix
    String pkg = context.getPackageName();
    // For example, "com.calvotro.register" becomes "app.register.". A package without the prefix
    // keeps its full name, as in "app.org.example.".
    mAppPrefix = "app." + pkg.replaceFirst("^com.calvotro.", "") + ".";
    // 0 when the package lookup fails.
    mAppVersionCode = getPackageVersion(context);

    mMainHandler = new Handler(Looper.getMainLooper());

    mResolver = mContext.getContentResolver();

    // Read once here, so a merchant id set later is not reflected in the standard tags.
    mMerchantId = CloverSettings.Merchant.getString(mResolver, "merchant_id");

    mHasCloverAccount = deviceHasCloverAccount(mContext);
    mHasMetricsProvider = deviceHasMetricsProvider(mContext);

    // The standard tags are fixed at construction and wrapped unmodifiable, so getTagsJson can
    // copy them on every call without changing them.
    List<Tag> temp = new ArrayList<Tag>();
    temp.add(new Tag().setKey("appVersion").setValue(String.valueOf(mAppVersionCode)));
    temp.add(new Tag().setKey("romVersion").setValue(Build.VERSION.INCREMENTAL));
    temp.add(new Tag().setKey("merchantId").setValue(mMerchantId));
    temp.add(new Tag().setKey("target").setValue(CloverConfig.instance(mContext).getTarget()));
    temp.add(new Tag().setKey("serial").setValue(Build.SERIAL));
    temp.add(new Tag().setKey("platform").setValue(Platform.get().name()));
    temp.add(new Tag().setKey("package").setValue(pkg));
    mStandardTags = Collections.unmodifiableList(temp);
  }

  protected abstract void queueFlushNow();

  protected final boolean shouldSendMetrics() {
    return mHasCloverAccount && mHasMetricsProvider;
  }

  /**
   * The delay is 200L * 1000L = 200,000 ms, or 200 seconds, computed in long arithmetic. The
   * runnable runs on the main thread, so queueFlushNow must hand any blocking provider work to
   * another thread itself.
   */
  protected final void queueFlushDelayed() {
    mMainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!mHasCloverAccount) {
          mHasCloverAccount = deviceHasCloverAccount(mContext);
        }
        if (!mHasMetricsProvider) {
          mHasMetricsProvider = deviceHasMetricsProvider(mContext);
        }
        queueFlushNow();
      }
    }, 200L * 1000L);
  }

  @Deprecated
  protected final String getTagsJson(List<Tag> tags) {
    // Standard tags come first, then the caller's. With two extra tags the array holds nine
    // objects, and with null tags it holds only the seven standard ones.
    List<Tag> temp = new ArrayList<Tag>();
    temp.addAll(mStandardTags);
    if (tags != null) {
      temp.addAll(tags);
    }
    JSONArray ret = new JSONArray();
    for (Tag tag : temp) {
      ret.put(tag.getJSONObject());
    }

    return ret.toString();
  }

  private static final boolean deviceHasCloverAccount(Context context) {
    return CloverAccount.getAccount(context) != null;
  }

  /**
   * Both steps must pass: the metrics package must be installed, and its provider authority must
   * be acquirable. A missing package, a null client or any RuntimeException gives false. The
   * client is released at once because this is only a probe.
   */
  private static final boolean deviceHasMetricsProvider(Context context) {
    boolean hasProvider = true;

    try {
      context.getPackageManager().getApplicationInfo("com.calvotro.metrics", 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    } catch (RuntimeException e) {
      ALog.e(DelayedMetrics.class, e, "Unexpected RuntimeException in PackageManager: %s", e);
      return false;
    }

    try {
      ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("com.calvotro.metrics");
      if (client != null) {
        client.release();
      } else {
        hasProvider = false;
      }
    } catch (RuntimeException e) {
      ALog.e(DelayedMetrics.class, e, "Unexpected RuntimeException in ContentResolver: %s", e);
      hasProvider = false;
    }

    return hasProvider;
  }

  private static int getPackageVersion(Context context) {
    int version = 0;
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
      version = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }

    return version;
  }
}
