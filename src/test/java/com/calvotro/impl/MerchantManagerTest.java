/*
 * Exercises the app-side merchant manager against an in-process engine under Robolectric. The test
 * installs the engine, binds the manager through its ready listener, and checks that the merchant
 * it hands out matches the engine's seeded data. It then drives writes from the merchant into the
 * engine's merchant service, and changes from the engine back into the merchant's cache and
 * listeners. Host.settle runs after each asynchronous step. Callback events are gathered as
 * strings in one list, so their content and order can be asserted.
 */
package com.calvotro.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import com.calvotro.engine.EngineDatabase;
import com.calvotro.engine.EngineInstaller;
import com.calvotro.engine.Host;
import com.calvotro.engine.services.EngineServices;
import com.calvotro.engine.services.MerchantService;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.MerchantManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's merchant manager bound to the engine's merchant service, and the merchant it hands out. */
@RunWith(RobolectricTestRunner.class)
public class MerchantManagerTest {

  /**
   * Shared by the recorder callbacks and the merchant-changed listener. It is cleared before the
   * endpoint calls, so only those two results remain, in call order.
   */
  private final List<String> heard = new ArrayList<>();

  /**
   * Records "ok <result>" on success or "failed <code>" on failure, dropping the message and
   * exception class name.
   */
  private EndpointCallback recorder() {
    return new EndpointCallback() {
      @Override
      public void onSuccess(String result) {
        heard.add("ok " + result);
      }

      @Override
      public void onFailure(int errorCode, String message, String exceptionClassName) {
        heard.add("failed " + errorCode);
      }
    };
  }

  @Test
  public void merchantManagerServesTheEngineMerchant() {
    Application app = RuntimeEnvironment.getApplication();
    // the installer tells the running Application the engine is installed; it binds the manager again
    EngineInstaller.install(app);
    // Settling here lets the rebind started by the install finish before the manager is requested.
    Host.settle();
    // A one-element array lets the anonymous listener pass the manager out. It stays null unless
    // the listener has fired by the next settle.
    final MerchantManager[] ready = new MerchantManager[1];
    assertTrue(MerchantManager.get(app, new MerchantManager.OnMerchantManagerReadyListener() {
      @Override
      public void onMerchantManagerReady(MerchantManager merchantManager) {
        ready[0] = merchantManager;
      }
    }));
    // ready[0] is read only after settling, so a listener delivered later than the get call is
    // still seen.
    Host.settle();
    MerchantManager manager = ready[0];
    assertTrue(manager.isBound());
    Merchant merchant = manager.getActive();
    // Must be the very same instance MerchantApplication returns, not an equal copy.
    assertSame(merchant, MerchantApplication.getMerchant(app));
    assertEquals(EngineDatabase.MERCHANT_ID, merchant.getId());
    assertTrue(merchant.isActive());
    assertEquals(MerchantService.SAMPLE_MERCHANT_NAME, merchant.getName());
    assertEquals(EngineDatabase.ACCOUNT_NAME, merchant.getAccount().name);

    // properties: written through to the engine; the engine's changes reach the listener and the cache
    merchant.addOnMerchantChangedListener(new Merchant.OnMerchantChangedListener() {
      @Override
      public void onMerchantPropertiesChanged() {
        heard.add("properties");
      }

      @Override
      public void onActiveEmployeeChanged() {
        heard.add("employee");
      }

      @Override
      public void onMerchantLocalPropertiesChanged() {
      }
    });
    merchant.setWebsite("https://corner.example.com");
    merchant.setTestMode(true);
    MerchantService engine = EngineServices.merchants();
    // Website lands in the properties bundle, while test mode lands in the local properties under
    // "isTesting". Both are read with no settle in between, so the writes must be visible in the
    // engine at once.
    assertEquals("https://corner.example.com", engine.getProperties(EngineDatabase.MERCHANT_ID).getString("website"));
    assertTrue(engine.getLocalProperties(EngineDatabase.MERCHANT_ID).getBoolean("isTesting"));
    Bundle renamed = new Bundle();
    renamed.putString("name", "Corner Store");
    // An engine-side change: after settling, the merchant's cached name and the listener's
    // "properties" entry must both reflect it.
    engine.setProperties(EngineDatabase.MERCHANT_ID, renamed);
    Host.settle();
    assertEquals("Corner Store", merchant.getName());
    assertTrue(heard.contains("properties"));

    // employees
    assertEquals(EngineDatabase.EMPLOYEE_ADMIN, merchant.findEmployee(EngineDatabase.EMPLOYEE_ADMIN_PIN).getId());
    // A PIN matching no employee yields null rather than an error.
    assertNull(merchant.findEmployee("0000"));
    merchant.setActiveEmployee(merchant.getEmployee(EngineDatabase.EMPLOYEE_STAFF));
    Host.settle();
    assertEquals(EngineDatabase.EMPLOYEE_STAFF, merchant.getActiveEmployee().getId());
    assertTrue(heard.contains("employee"));

    // get and post through the engine
    heard.clear();
    // Only the address path gets a canned response. The notes post therefore fails with 404,
    // giving exactly these two entries in call order.
    engine.setEndpointResponse("/v3/merchants/address", "{\"city\":\"Sunnyvale\"}");
    assertTrue(merchant.get("/v3/merchants/address", recorder()));
    assertTrue(merchant.post("/v3/merchants/notes", "{\"note\":\"hi\"}", recorder()));
    assertEquals(List.of("ok {\"city\":\"Sunnyvale\"}", "failed 404"), heard);
    // Entry 1 is the post, stored as merchant id, path and body.
    String[] post = engine.endpointCalls().get(1);
    assertEquals(List.of(EngineDatabase.MERCHANT_ID, "/v3/merchants/notes", "{\"note\":\"hi\"}"), List.of(post));

    // the signature threshold is kept per currency
    // no threshold stored for the merchant's currency: always ask
    assertTrue(merchant.isAskForSignaturesOnDevice(1));
    merchant.setSignatureThreshold(Currency.CAD, 5000);
    merchant.setSignatureThreshold(Currency.USD, 2500);
    Host.settle();
    assertEquals(Long.valueOf(2500), merchant.getSignatureThreshold(Currency.USD));
    assertEquals(Long.valueOf(5000), merchant.getSignatureThreshold(Currency.CAD));
    assertNull(merchant.getSignatureThreshold(Currency.EUR));
    // The threshold is inclusive: with USD at 2500, 2500 asks and 2499 does not. These checks rely
    // on the merchant's currency being USD.
    assertTrue(merchant.isAskForSignaturesOnDevice(2500));
    assertFalse(merchant.isAskForSignaturesOnDevice(2499));
  }
}
