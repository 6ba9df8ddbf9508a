// Stand-in for the analytics client library's Event (an analytics service client, not served): an
// event hit with category, action and label.
package com.calvotro.ga.lib;

public class Event extends Hit {
  public Event() {
    super("event");
  }

  public Event category(String category) {
    params.put("ec", category);
    return this;
  }

  public Event action(String action) {
    params.put("ea", action);
    return this;
  }

  public Event label(String label) {
    params.put("el", label);
    return this;
  }
}
