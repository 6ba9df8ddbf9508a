/*
 * Builds a package table in Robolectric's shadow package manager, with uids, flags and signing
 * certificates chosen per case, writes the two signing-certificate settings, and then checks
 * SignatureValidator's answers. The checks go by explicit uid and pid, by the faked binder calling
 * uid, and, for store signing, by a PackageInfo. Packages and config are set up before any check,
 * since the checks that follow read them.
 */
package com.calvotro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Process;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.settings.CloverSettings;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Which callers SignatureValidator lets in, by uid, package, flags and signature. */
@RunWith(RobolectricTestRunner.class)
public class SignatureValidatorTest {

  /**
   * Two different certificate values: MAKER_CERT is configured as clover_apps_signature and
   * MARKET_CERT as apk_signing_signature, so the test can tell the maker check from the store
   * check.
   */
  private static final String MAKER_CERT = "3082aa01";
  private static final String MARKET_CERT = "3082bb02";

  /**
   * A null cert installs the package with no signatures, leaving only its uid, name and flags to
   * decide.
   */
  private static PackageInfo install(Application app, int uid, String name, int flags, String cert) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.applicationInfo.uid = uid;
    info.applicationInfo.flags = flags;
    info.signatures = cert != null ? new Signature[] {new Signature(cert)} : null;
    shadowOf(app.getPackageManager()).installPackage(info);
    return info;
  }

  /**
   * Writes one name/value row into the config provider, using the settings column names.
   */
  private static void config(Context context, String name, String value) {
    ContentValues row = new ContentValues();
    row.put(CloverSettings.NAME, name);
    row.put(CloverSettings.VALUE, value);
    context.getContentResolver().insert(CloverConfig.CONTENT_URI, row);
  }

  @Test
  public void letsInSystemAndMakerSignedCallersOnly() {
    Application app = RuntimeEnvironment.getApplication();
    EngineInstaller.install(app);
    config(app, "clover_apps_signature", MAKER_CERT);
    config(app, "apk_signing_signature", MARKET_CERT);

    // Uids 10001 to 10004 each hold one package; uid 10005 holds a system-flagged com.calvotro
    // package and an unflagged other one.
    install(app, 10001, "com.partner.pos", 0, MAKER_CERT);
    install(app, 10002, "com.other.app", 0, "3082cc03");
    install(app, 10003, "com.vendor.launcher", ApplicationInfo.FLAG_SYSTEM, null);
    install(app, 10004, "com.calvotro.debugtool", ApplicationInfo.FLAG_DEBUGGABLE, null);
    install(app, 10005, "com.calvotro.shared.a", ApplicationInfo.FLAG_SYSTEM, null);
    install(app, 10005, "com.other.shared.b", 0, null);
    shadowOf(app.getPackageManager()).setPackagesForUid(10001, "com.partner.pos");
    shadowOf(app.getPackageManager()).setPackagesForUid(10002, "com.other.app");
    shadowOf(app.getPackageManager()).setPackagesForUid(10003, "com.vendor.launcher");
    shadowOf(app.getPackageManager()).setPackagesForUid(10004, "com.calvotro.debugtool");
    shadowOf(app.getPackageManager()).setPackagesForUid(10005, "com.calvotro.shared.a", "com.other.shared.b");

    // the system uid only where system callers are allowed
    assertTrue(SignatureValidator.isCloverOrSystem(app, Process.SYSTEM_UID, -1));
    // isClover refuses the same uid, so the system uid alone passes only the OrSystem check.
    assertFalse(SignatureValidator.isClover(app, Process.SYSTEM_UID, -1));
    // signed with the maker's cert, from the binder caller's uid
    ShadowBinder.setCallingUid(10001);
    // The faked calling uid resolves to com.partner.pos, which carries MAKER_CERT.
    assertTrue(SignatureValidator.isCallerClover(app));
    ShadowBinder.setCallingUid(10002);
    assertFalse(SignatureValidator.isCallerClover(app));
    assertFalse(SignatureValidator.isCallerCloverOrSystem(app));
    // a system app of another maker: only as a system caller
    assertFalse(SignatureValidator.isClover(app, 10003, -1));
    assertTrue(SignatureValidator.isCloverOrSystem(app, 10003, "com.vendor.launcher"));
    // a debuggable own app is refused on a non-debuggable device without clover_adb
    assertFalse(SignatureValidator.isClover(app, 10004, -1));
    // a shared uid is tied to a package by the process, and is not remembered
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        "com.calvotro.shared", 4242, new String[] {"com.calvotro.shared.a"});
    process.uid = 10005;
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    shadowOf(am).setProcesses(Collections.singletonList(process));
    // Pid 4242 maps to a process running only com.calvotro.shared.a, which is system-flagged and
    // unsigned. It passes where com.vendor.launcher, with the same flag, did not.
    assertTrue(SignatureValidator.isClover(app, 10005, 4242));
    // Pid 4243 matches no process, so no package is chosen and the uid is refused.
    assertFalse(SignatureValidator.isClover(app, 10005, 4243));
    assertFalse(SignatureValidator.isClover(app, 10005, -1));

    // an apk is store-signed with the market cert
    assertTrue(SignatureValidator.isStoreSigned(app, install(app, 10006, "com.store.app", 0, MARKET_CERT)));
    // A maker-signed apk is not store-signed: only MARKET_CERT counts here.
    assertFalse(SignatureValidator.isStoreSigned(app, install(app, 10007, "com.side.app", 0, MAKER_CERT)));
  }
}
