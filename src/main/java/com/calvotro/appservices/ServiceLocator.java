package com.calvotro.appservices;

import java.util.EnumMap;
import java.util.Map;

/**
 * The application's registry of app-wide services, one per type. Each service is made by the
 * factory on first request and the same instance is returned after that; tests can pass their own
 * factory.
 */
public class ServiceLocator {

  /** Marker for objects kept as app services. */
  public interface AppService {
  }

  /** The kinds of service the locator hands out. */
  public enum AppServiceType {
    DEPENDENCY_INJECTOR
  }

  /** Makes the service of a type; null when it has none. */
  public interface AppServiceFactory {
    Object createService(AppServiceType type);
  }

  private final AppServiceFactory mFactory;
  private final Map<AppServiceType, Object> mServices = new EnumMap<AppServiceType, Object>(AppServiceType.class);

  public ServiceLocator(AppServiceFactory factory) {
    mFactory = factory;
  }

  public synchronized Object getService(AppServiceType type) {
    Object service = mServices.get(type);
    if (service == null) {
      service = mFactory.createService(type);
      if (service != null) {
        mServices.put(type, service);
      }
    }
    return service;
  }
}
