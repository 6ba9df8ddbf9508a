/*
 * Gives auth activities a shared controller and two ways to finish. On create it checks, on a
 * fresh start only, that an app handling the secure payment action is installed. It then finds the
 * controller kept in a tagged fragment or makes a new one. Subclasses reach the controller through
 * getController and finish with completeRequest, which returns the order, or with cancelRequest.
 */
package com.calvotro.common.authorizations.internal;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.calvotro.common.authorizations.internal.retain.RetainedObjectHolder;
import com.calvotro.common.authorizations.internal.util.ActivityUtils;
import com.calvotro.common.authorizations.internal.util.PackageUtils;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.order.Order;

/**
 * Common code for Auth Activities
 */
public class BaseAuthActivity extends FragmentActivity {

  private static final String AUTH_CONTROLLER_TAG = "com.calvotro.common.authorizations.AUTH_CONTROLLER_TAG";

  private AuthController controller;

  @Override public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    if (savedInstance == null) {
      // Skipped after recreation because the check already passed on the first start.
      throwIfSpaNotInstalled();
    }
    controller = findOrCreateAuthController();
  }

  protected void throwIfSpaNotInstalled() {
    if (!PackageUtils.isApplicationInstalled(this, "clover.intent.action.START_SECURE_PAYMENT")) {
      throw new UnsupportedOperationException("Secure Pay or Station Pay is required");
    }
  }

  public final void completeRequest(Order result) {
    Intent data = new Intent();
    // Callers read the resulting order from the order_result extra when the result is OK.
    data.putExtra("order_result", result);
    setResult(RESULT_OK, data);
    finish();
  }

  public final void cancelRequest() {
    setResult(RESULT_CANCELED);
    finish();
  }

  public final AuthController getController() {
    // Non-null only after onCreate here has run.
    if (controller == null) {
      throw new NullPointerException("controller == null");
    }
    return controller;
  }

  private AuthController findOrCreateAuthController() {
    FragmentManager fragmentManager = getSupportFragmentManager();

    RetainedObjectHolder<AuthController> retained =
        (RetainedObjectHolder<AuthController>) fragmentManager.findFragmentByTag(AUTH_CONTROLLER_TAG);

    // A holder that lost its object is replaced too, so a fresh controller is built in both cases.
    if (retained == null || retained.getRetainedObject() == null) {
      retained = RetainedObjectHolder.newInstance();
      retained.setRetainedObject(createAuthController());
      ActivityUtils.addFragmentToActivity(fragmentManager, retained, AUTH_CONTROLLER_TAG);
    }
    return retained.getRetainedObject();
  }

  protected AuthController createAuthController() {
    Account account = CloverAccount.getAccount(this);
    return Injection.provideAuthController(this, account);
  }
}
