/*
 * Supplies ServiceLocator with a new DependencyInjector for DEPENDENCY_INJECTOR; any other type
 * gets null, which the locator does not cache.
 */
package com.calvotro.appservices;

import com.calvotro.common2.DependencyInjector;

/**
 * Makes the real app services.
 */
public class RealAppServiceFactory implements ServiceLocator.AppServiceFactory {
  @Override
  public Object createService(ServiceLocator.AppServiceType type) {
    switch (type) {
      case DEPENDENCY_INJECTOR:
        return new DependencyInjector();
      default:
        return null;
    }
  }
}
