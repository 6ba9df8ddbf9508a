package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The merchant's LevelUp settings, kept as the JSON object the engine stores under "levelUp";
 * every property read is written back unchanged.
 */
public class Levelup {
  private final Map<String, Object> properties = new LinkedHashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getProperties() {
    return properties;
  }

  @JsonAnySetter
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  /** Null if writing fails. */
  public String toJSONString() {
    try {
      return Json.mapper.writeValueAsString(this);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /** Null if jsonString is not a JSON object. */
  @JsonCreator
  public static Levelup Create(String jsonString) {
    try {
      return Json.mapper.readValue(jsonString, Levelup.class);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
