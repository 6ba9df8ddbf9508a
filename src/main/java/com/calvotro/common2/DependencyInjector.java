package com.calvotro.common2;

import java.util.HashMap;
import java.util.Map;

/**
 * App service that fills an object's dependencies with the injector registered for its class.
 * CommonActivity gets CommonActivityInjector unless another one is registered (e.g. by tests).
 */
public class DependencyInjector {

  /** Fills the dependencies of one kind of object. */
  public interface Injector<T> {
    void injectDependency(T obj);
  }

  private final Map<Class<?>, Injector<?>> injectors = new HashMap<Class<?>, Injector<?>>();

  public DependencyInjector() {
    register(CommonActivity.class, new CommonActivityInjector());
  }

  public synchronized <T> void register(Class<T> cls, Injector<? super T> injector) {
    injectors.put(cls, injector);
  }

  /** Does nothing when no injector is registered for cls. */
  @SuppressWarnings("unchecked")
  public <T> void inject(Class<T> cls, T obj) {
    Injector<? super T> injector;
    synchronized (this) {
      injector = (Injector<? super T>) injectors.get(cls);
    }
    if (injector != null) {
      injector.injectDependency(obj);
    }
  }
}
