// Stand-in for the engine app's presence on the device: installs the stand-in into a Robolectric application.
package com.calvotro.engine;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.calvotro.engine.providers.AnalyticsProvider;
import com.calvotro.engine.providers.CardReadProvider;
import com.calvotro.engine.providers.CashProvider;
import com.calvotro.engine.providers.InventoryProvider;
import com.calvotro.engine.providers.MerchantsProvider;
import com.calvotro.engine.providers.MetricsProvider;
import com.calvotro.engine.providers.OfflinePaymentsProvider;
import com.calvotro.engine.providers.PrintersProvider;
import com.calvotro.engine.providers.RequestsProvider;
import com.calvotro.engine.providers.SettingsProvider;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.v1.ServiceConnector;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Puts the engine stand-in into the Robolectric application, as the engine app is on a device:
 * a fresh database with the sample merchant, the content providers on their authorities, the
 * engine's packages (and the metrics and cash log packages the app looks for), the merchant
 * account with its user data and auth token, then the engine's services.
 */
public final class EngineInstaller {

  private EngineInstaller() {
  }

  public static void install(Application app) {
    Engine.reset(app);

    installPackage(app, Engine.PACKAGE);
    installPackage(app, MetricsProvider.AUTHORITY);
    installPackage(app, "com.calvotro.cashmanagement");

    register(app, InventoryProvider.class, InventoryProvider.AUTHORITY);
    register(app, MerchantsProvider.class, MerchantsProvider.AUTHORITY);
    register(app, SettingsProvider.class, SettingsProvider.AUTHORITY);
    register(app, RequestsProvider.class, RequestsProvider.AUTHORITY);
    register(app, MetricsProvider.class, MetricsProvider.AUTHORITY);
    register(app, AnalyticsProvider.class, AnalyticsProvider.AUTHORITY);
    register(app, CashProvider.class, CashProvider.AUTHORITY);
    register(app, CardReadProvider.class, CardReadProvider.AUTHORITY);
    register(app, PrintersProvider.class, PrintersProvider.AUTHORITY);
    register(app, OfflinePaymentsProvider.class, OfflinePaymentsProvider.AUTHORITY);

    addAccount(app);

    EngineServices.install(app);
    // The engine holds the permission its broadcasts are checked against (in tests it shares the
    // app's process, so the test sends them as the engine).
    Shadows.shadowOf(app).grantPermissions(ServiceConnector.ENGINE_PERMISSION);
    // The application started before this install, as before an engine update on a device: the
    // engine tells it the install is complete, and it binds the merchant service again.
    app.sendBroadcast(new Intent("com.calvotro.intent.action.ENGINE_INSTALL_COMPLETE"));
  }

  private static void installPackage(Application app, String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.enabled = true;
    Shadows.shadowOf(app.getPackageManager()).installPackage(info);
  }

  private static void register(Application app, Class<? extends ContentProvider> type, String authority) {
    ProviderInfo info = new ProviderInfo();
    info.authority = authority;
    info.name = type.getName();
    info.packageName = Engine.PACKAGE;
    info.exported = true;
    Robolectric.buildContentProvider(type).create(info);
  }

  /** The merchant account, with the ids CloverAuth reads from its user data and the app's token. */
  private static void addAccount(Application app) {
    AccountManager manager = AccountManager.get(app);
    Account account = new Account(EngineDatabase.ACCOUNT_NAME, CloverAccount.ACCOUNT_TYPE);
    Bundle userData = new Bundle();
    userData.putString("merchantId", EngineDatabase.MERCHANT_ID);
    userData.putString("employeeId", EngineDatabase.EMPLOYEE_ADMIN);
    userData.putString("appId", app.getPackageName());
    userData.putString("baseUrl", "https://www.example.com/");
    manager.addAccountExplicitly(account, null, userData);
    manager.setAuthToken(account, CloverAuth.AUTH_TOKEN_TYPE, EngineDatabase.AUTH_TOKEN);
  }
}
