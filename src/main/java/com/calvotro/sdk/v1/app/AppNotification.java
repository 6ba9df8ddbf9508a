package com.calvotro.sdk.v1.app;

/**
 * A notification the server sent to this app through the engine: an event name and its payload
 * (usually JSON text).
 */
public class AppNotification {
  public final String appEvent;
  public final String payload;

  public AppNotification(String appEvent, String payload) {
    this.appEvent = appEvent;
    this.payload = payload;
  }

  @Override
  public String toString() {
    return "AppNotification{appEvent=" + appEvent + ", payload=" + payload + "}";
  }
}
