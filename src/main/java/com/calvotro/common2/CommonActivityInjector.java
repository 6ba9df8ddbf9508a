/*
 * Fills a CommonActivity's account, service connector manager and setup task creator in one pass.
 * Each value comes from a protected factory method, so a subclass can swap any single one without
 * changing the injection order.
 */
package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.appservices.ServiceConnectorManager;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.ServiceConnector;

public class CommonActivityInjector implements DependencyInjector.Injector<CommonActivity> {
  @Override
  public void injectDependency(CommonActivity activity) {
    // Need to get this first because the ServiceConnectorManager gets created from it
    activity.account = getAccount(activity);
    // The activity serves as both the Context and the connection listener for the manager.
    activity.mServiceConnectorManager =
        getServiceConnectorManager(activity, activity.account, activity);
    activity.setupTaskCreator = getSetupTaskCreator();
  }

  protected Account getAccount(Context context) {
    return CloverAccount.getAccount(context);
  }

  protected ServiceConnectorManager getServiceConnectorManager(
      Context context, Account account, ServiceConnector.OnServiceConnectedListener listener) {
    return new ServiceConnectorManager(context, account, listener);
  }

  protected SetupAsyncTask.SetupAsyncTaskCreator getSetupTaskCreator() {
    return new SetupAsyncTask.SetupAsyncTaskCreator();
  }
}
