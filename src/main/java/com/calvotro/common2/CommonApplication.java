/*
 * Application subclass that builds a ServiceLocator from an overridable factory in onCreate and
 * reads whether the system is secure on first request.
 */
package com.calvotro.common2;

import com.calvotro.appservices.RealAppServiceFactory;
import com.calvotro.appservices.ServiceLocator;
import com.calvotro.common.LoggingApplication;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.http.CloverRequester;

public class CommonApplication extends LoggingApplication {

  private Boolean systemSecure = null;
  private ServiceLocator mServiceLocator;
  private CloverRequester cloverRequester = null;

  @Override
  public void onCreate() {
    super.onCreate();
    mServiceLocator = new ServiceLocator(getAppServiceFactory());
  }

  public boolean isSystemSecure() {
    // Read once and cached; null means not read yet. Only the string "1" counts as secure, and a
    // missing property defaults to "0", which gives false.
    if (systemSecure == null) {
      systemSecure = "1".equals(SystemProperties.get(this, "ro.secure", "0"));
    }

    return systemSecure;
  }

  protected ServiceLocator.AppServiceFactory getAppServiceFactory() {
    return new RealAppServiceFactory();
  }

  public ServiceLocator getServiceLocator() {
    return mServiceLocator;
  }
}
