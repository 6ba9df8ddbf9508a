// Stand-in for the engine app's merchant provider: authority com.calvotro.merchants, SQLite-backed.
package com.calvotro.engine.providers;

/**
 * The merchant's employees (id, name, pin, role, active: the one logged in), the permission sets
 * granted to roles (name, package_name, role), local properties (name/value, e.g. isTesting) and
 * service charges (id, name, enabled, percentage, percentageDecimal).
 */
public class MerchantsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.merchants";

  public MerchantsProvider() {
    super(AUTHORITY);
    serve("employees", "employees");
    serve("permissions", "permissions");
    serve("localproperties", "localproperties");
    serve("service_charge", "service_charge");
  }
}
