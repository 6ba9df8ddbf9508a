// Stand-in for the engine app's request queue provider: authority com.calvotro.requests, SQLite-backed.
package com.calvotro.engine.providers;

/**
 * The queue of server requests the app hands to the engine: one row per task (uri, method,
 * post_data, state, obj_type/obj_key, deferred, request_id, requestor, ...). The stand-in keeps
 * them; nothing sends them.
 */
public class RequestsProvider extends TableProvider {
  public static final String AUTHORITY = "com.calvotro.requests";

  public RequestsProvider() {
    super(AUTHORITY);
    serve("tasks", "tasks");
  }
}
