package com.calvotro.sdk;

import org.json.JSONObject;

/**
 * A record whose whole state is a JSON object.
 */
public interface JSONifiable {

  JSONObject getJSONObject();

  /**
   * Builds a record around a JSON object.
   */
  interface Creator<T> {
    T create(JSONObject jsonObject);
  }
}
