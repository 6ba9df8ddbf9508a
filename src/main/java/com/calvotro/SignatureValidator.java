package com.calvotro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.util.SystemProperties;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignatureValidator {
  public static final String TAG = "SignatureValidator";
  /**
   * Uids already granted by the Clover check. Entries are only added, never removed, so a uid
   * stays granted for the life of the process. A concurrent set lets checks run on several
   * threads.
   */
  private static final Set<Integer> sCloverUidGrantedCacheSet = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
  /**
   * Read once when the class loads.
   */
  public static final boolean IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;

  private static String sCloverAppSigningCert;
  private static String sCloverMarketSigningCert;

  private SignatureValidator() { }

  /**
   * Any failure to read the archive is logged and reported as not store-signed.
   */
  public static boolean isStoreSigned(Context context, String filename) {
    boolean foundStoreAsset = false;
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filename,
          PackageManager.GET_SIGNATURES);
      foundStoreAsset = isStoreSigned(context, packageInfo);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return foundStoreAsset;
  }

  public static boolean isStoreSigned(Context context, PackageInfo packageInfo) {
    return SignatureValidator.hasSignature(packageInfo, SignatureValidator.getCloverMarketSigningCert(context));
  }

  public static boolean isCallerClover(Context context) {
    return isClover(context, Binder.getCallingUid(), Binder.getCallingPid());
  }

  public static boolean isCallerCloverOrSystem(Context context) {
    return isCloverOrSystem(context, Binder.getCallingUid(), Binder.getCallingPid());
  }

  public static boolean isCloverOrSystem(Context context, int uid, int pid) {
    return isClover(context, uid, pid, null, true);
  }

  public static boolean isCloverOrSystem(Context context, int uid, String packageName) {
    return isClover(context, uid, -1, packageName, true);
  }

  public static boolean isClover(Context context, int uid, int pid) {
    return isClover(context, uid, pid, null, false);
  }

  /**
   * Resolves one package for the uid: its only package, else optPackageName if the uid owns it,
   * else the first package of process pid (-1 skips this). Access is then granted to system apps
   * (any when systemAllowed, otherwise only com.calvotro.* names), debuggable Clover apps, or
   * packages signed with the Clover app cert.
   */
  private static boolean isClover(Context context, int uid, int pid, String optPackageName, boolean systemAllowed) {
    // Early-out for system apps, if allowed...
    if (systemAllowed && uid == Process.SYSTEM_UID) return true;
    // Early-out if this uid has already been granted as a Clover uid
    if (sCloverUidGrantedCacheSet.contains(uid)) return true;

    PackageManager pm = context.getPackageManager();
    String[] uidPackages = pm.getPackagesForUid(uid);
    // A uid shared by several packages is never cached, since the grant rests on one chosen
    // package rather than the whole uid.
    boolean multiPackageUid = uidPackages != null && uidPackages.length > 1; // Multi package, single signature?
    String callerPackage = null;
    if (uidPackages != null && uidPackages.length == 1) { // Single package, use it.
      callerPackage = uidPackages[0];
    } else if (!TextUtils.isEmpty(optPackageName) && uidPackages != null
        && Arrays.asList(uidPackages).contains(optPackageName)) { // Caller-specified packagename, if it belongs to the uid
      callerPackage = optPackageName;
    } else if (pid >= 0) { // Lookup by pid, which we can't always count on.
      callerPackage = SignatureValidator.getFirstPackageForProcess(context, pid);
    }
    // No package could be tied to the uid, so access is denied.
    if (TextUtils.isEmpty(callerPackage)) return false;
    try {
      // From this point, we will treat this call as a Package callerPackage, regardless of which uid it comes from
      PackageInfo pi = pm.getPackageInfo(callerPackage, PackageManager.GET_SIGNATURES);
      // callerPackage apps can access us if we consider it a System app.
      if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
        if (systemAllowed) return true;  // Any system app is allowed.
        if (callerPackage.startsWith("com.calvotro.")) { // This was not a systemAllowed call, so that means we're only letting Clover in.
          if (!multiPackageUid) sCloverUidGrantedCacheSet.add(uid); // If it's a multi-package uid, we can't be as specific.
          return true;
        } else {
          // A system package outside com.calvotro. is refused here without its signature being
          // checked.
          return false;
        }
      }
      if (isDebuggableCloverApp(pi)) { // We allow debugging on all Clover packages on debuggable builds or with ro.clover_adb on
        if (!multiPackageUid) sCloverUidGrantedCacheSet.add(uid);
        return true;
      }
      // callerPackage apps can also access us if they were signed with a Clover signing cert.
      if (pi.signatures != null) {
        String cert;
        // With no configured cert, no signature can match and access is denied.
        if ((cert = getCloverAppSigningCert(context)) != null) {
          for (Signature sig : pi.signatures) {
            if (cert.equals(sig.toCharsString())) {
              if (!multiPackageUid) sCloverUidGrantedCacheSet.add(uid);
              return true;
            }
          }
        }
      }
    } catch (Throwable t) {
      Log.w(TAG, t);
      return false;
    }
    return false;
  }

  /**
   * True if any of the package's signatures equals cert. False for a null cert, null info or no
   * signatures.
   */
  public static boolean hasSignature(PackageInfo pi, String cert) {
    boolean found = false;
    if (cert != null && pi != null && pi.signatures != null) {
      for (Signature sig : pi.signatures) {
        if (cert.equals(sig.toCharsString())) {
          found = true;
          break;
        }
      }
    }
    return found;
  }

  /**
   * Lazily loaded under the class lock. A null result is not kept, so the config is read again on
   * the next call.
   */
  private static synchronized String getCloverAppSigningCert(Context context) {
    if (sCloverAppSigningCert != null) return sCloverAppSigningCert;

    sCloverAppSigningCert = loadCloverAppSigningCert(context);
    return sCloverAppSigningCert;
  }

  private static synchronized String getCloverMarketSigningCert(Context context) {
    if (sCloverMarketSigningCert != null) return sCloverMarketSigningCert;

    sCloverMarketSigningCert = loadCloverMarketSigningCert(context);
    return sCloverMarketSigningCert;
  }

  private static String loadCloverMarketSigningCert(Context context) {
    CloverConfig config = CloverConfig.instance(context);
    return config.get(C.string.apk_signing_signature);
  }

  private static String loadCloverAppSigningCert(Context context) {
    CloverConfig config = CloverConfig.instance(context);
    return config.get(C.string.clover_apps_signature);
  }

  /**
   * All three must hold: the app is marked debuggable, the device is debuggable or ro.clover_adb
   * is "enabled", and the package name starts with com.calvotro.
   */
  private static boolean isDebuggableCloverApp(PackageInfo pi) {
    // If the app is not debuggable, bail
    if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false;
    // If neither a debuggable build nor ro.clover_adb enabled, bail
    if (!IS_DEBUGGABLE && !"enabled".equals(SystemProperties.get("ro.clover_adb"))) return false;
    // Otherwise, do we have a com.calvotro.* package?
    String packageName = pi.packageName;
    if (!TextUtils.isEmpty(packageName) && packageName.startsWith("com.calvotro.")) return true;
    return false;
  }

  /**
   * Returns null when no running process has this pid or its package list is empty.
   */
  private static final String getFirstPackageForProcess(Context context, int pid) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
    if (processes != null) {
      for (RunningAppProcessInfo process : processes) {
        if (process.pid == pid && process.pkgList != null && process.pkgList.length > 0) {
          return process.pkgList[0];
        }
      }
    }
    return null;
  }
}
