/*
 * Extends AppInfo with Android-specific data: package name, version, APK location, hashes and a
 * permission list. The copy constructor runs AppInfo's copy first, then copies its own fields.
 * Equality and hashing rest only on packageName.
 */
package com.calvotro.core;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Android App Information
 *
 */
public class AndroidAppInfo extends AppInfo {

  public String packageName;
  public String appDomain;
  public Timestamp date;
  public Integer versionCode;
  public String versionName;
  public String apkUrl;
  public String hash;
  public String hashOriginal;
  public String detailsUrl;
  public Timestamp createdAt;
  public List<String> androidPermissions = new ArrayList<String>();

  public AndroidAppInfo() {}
  public AndroidAppInfo(AndroidAppInfo info) {
    super(info);
    this.packageName = info.packageName;
    this.appDomain = info.appDomain;
    this.date = info.date;
    this.versionCode = info.versionCode;
    this.versionName = info.versionName;
    this.apkUrl = info.apkUrl;
    this.hash = info.hash;
    this.hashOriginal = info.hashOriginal;
    this.detailsUrl = info.detailsUrl;
    this.createdAt = info.createdAt;
    // The permission list is assigned, not copied, so the copy and the source share one list and
    // an add through either shows in both.
    this.androidPermissions = info.androidPermissions;

  }

  @Override
  public boolean equals(Object o) {
    // Two instances whose packageName is null compare equal and both hash to 0.
    return this == o || o instanceof AndroidAppInfo && (this.packageName != null
        ? this.packageName.equals(((AndroidAppInfo)o).packageName)
        : ((AndroidAppInfo)o).packageName == null);
  }

  @Override
  public int hashCode() {
    return this.packageName != null ? this.packageName.hashCode() : 0;
  }
}
