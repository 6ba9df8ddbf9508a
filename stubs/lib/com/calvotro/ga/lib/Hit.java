// Stand-in for the analytics client library's Hit (an analytics service client, not served): one
// hit's tracking id and parameters.
package com.calvotro.ga.lib;

import java.util.LinkedHashMap;
import java.util.Map;

public class Hit {
  public String trackingId;
  protected final Map<String, String> params = new LinkedHashMap<String, String>();

  protected Hit(String type) {
    params.put("t", type);
  }

  /** Sets custom dimension index (1-based) to value. */
  public Hit customDimension(int index, String value) {
    params.put("cd" + index, value);
    return this;
  }

  /** The hit's parameters, tracking id included. */
  public Map<String, String> getParams() {
    Map<String, String> all = new LinkedHashMap<String, String>(params);
    all.put("tid", trackingId);
    return all;
  }
}
