/*
 * Backs a record with a JSON object that is created on first use. Getters convert the stored value
 * to the requested type on every call, and setters write into the same object and return the
 * owning record so calls can be chained. Enums are stored by name and nulls as JSONObject.NULL.
 * Lists are written as an object holding an "elements" array, but readers also accept a bare
 * array. The bundle and change log are used only when the record is written to a parcel, after the
 * JSON.
 */
package com.calvotro.sdk;

import android.os.Bundle;
import android.os.Parcel;

import com.calvotro.sdk.v3.JsonParcelHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a record's JSON object and reads and writes its fields. A getter reads the JSON each time
 * it is called and a setter writes it. Lists of records are kept as {"elements": [...]}.
 */
public class GenericClient<T> {

  private final T owner;
  private JSONObject jsonObject;
  private Bundle bundle;
  private Bundle changeLog;

  public GenericClient(T owner) {
    this.owner = owner;
  }

  /**
   * Every reader and writer goes through here, so a client with no object set reads as empty
   * instead of failing.
   */
  public JSONObject getJSONObject() {
    if (jsonObject == null) {
      jsonObject = new JSONObject();
    }
    return jsonObject;
  }

  public void setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  public Bundle getBundle() {
    return bundle;
  }

  public void setBundle(Bundle bundle) {
    this.bundle = bundle;
  }

  public void setChangeLog(Bundle changeLog) {
    this.changeLog = changeLog;
  }

  @SuppressWarnings("unchecked")
  public Object cacheGet(ValueExtractorEnum key) {
    return key.extractValue(owner);
  }

  public boolean has(String key) {
    return getJSONObject().has(key);
  }

  /**
   * False both when the key is missing and when it holds JSON null.
   */
  public boolean isNotNull(String key) {
    return !getJSONObject().isNull(key);
  }

  public void clear(String key) {
    getJSONObject().remove(key);
  }

  /** Reads a plain value: String, Long, Integer, Double, Boolean or a JSONObject. */
  public <V> V extractOther(String key, Class<V> type) {
    JSONObject json = getJSONObject();
    if (json.isNull(key)) {
      return null;
    }
    return convert(json.opt(key), type);
  }

  @SuppressWarnings("unchecked")
  private static <V> V convert(Object value, Class<V> type) {
    // Any value, even a number or an object, comes back as its text when String is requested.
    if (type == String.class) {
      return (V) String.valueOf(value);
    }
    if (value instanceof Number) {
      Number n = (Number) value;
      if (type == Long.class) return (V) Long.valueOf(n.longValue());
      if (type == Integer.class) return (V) Integer.valueOf(n.intValue());
      if (type == Double.class) return (V) Double.valueOf(n.doubleValue());
    }
    // A Number type other than these three falls through to the instance check at the end.
    if (value instanceof String && Number.class.isAssignableFrom(type)) {
      try {
        if (type == Long.class) return (V) Long.valueOf((String) value);
        if (type == Integer.class) return (V) Integer.valueOf((String) value);
        if (type == Double.class) return (V) Double.valueOf((String) value);
      } catch (NumberFormatException e) {
        return null;
      }
    }
    // Boolean.valueOf turns any text other than "true" (in any case) into false.
    if (type == Boolean.class && value instanceof String) {
      return (V) Boolean.valueOf((String) value);
    }
    return type.isInstance(value) ? (V) value : null;
  }

  public <E extends Enum<E>> E extractEnum(String key, Class<E> type) {
    String name = extractOther(key, String.class);
    if (name == null) {
      return null;
    }
    // A stored name that matches no constant yields null, not an exception.
    try {
      return Enum.valueOf(type, name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  public <R> R extractRecord(String key, JSONifiable.Creator<R> creator) {
    JSONObject obj = getJSONObject().optJSONObject(key);
    return obj != null ? creator.create(obj) : null;
  }

  /**
   * Accepts both a bare array and the {"elements": [...]} wrapper the setters write; any other
   * value, or an object without an "elements" array, gives null.
   */
  private JSONArray elements(String key) {
    if (getJSONObject().isNull(key)) {
      return null;
    }
    Object value = getJSONObject().opt(key);
    if (value instanceof JSONArray) {
      return (JSONArray) value;
    }
    return value instanceof JSONObject ? ((JSONObject) value).optJSONArray("elements") : null;
  }

  public <R> List<R> extractListRecord(String key, JSONifiable.Creator<R> creator) {
    JSONArray array = elements(key);
    if (array == null) {
      return null;
    }
    List<R> list = new ArrayList<R>(array.length());
    for (int i = 0; i < array.length(); i++) {
      // Entries that are not objects, including the JSON nulls setArrayRecord writes for null
      // items, are skipped, so the list can be shorter than the array.
      JSONObject obj = array.optJSONObject(i);
      if (obj != null) {
        list.add(creator.create(obj));
      }
    }
    return Collections.unmodifiableList(list);
  }

  public <V> List<V> extractListOther(String key, Class<V> type) {
    JSONArray array = elements(key);
    if (array == null) {
      return null;
    }
    List<V> list = new ArrayList<V>(array.length());
    for (int i = 0; i < array.length(); i++) {
      if (!array.isNull(i)) {
        // convert may still add null for an entry of the wrong type.
        list.add(convert(array.opt(i), type));
      }
    }
    return Collections.unmodifiableList(list);
  }

  public T setOther(Object value, String key) {
    // Storing the enum's name lets extractEnum read it back with valueOf.
    put(key, value instanceof Enum ? ((Enum) value).name() : value);
    return owner;
  }

  public T setRecord(JSONifiable value, String key) {
    put(key, value == null ? null : value.getJSONObject());
    return owner;
  }

  public T setArrayRecord(List<? extends JSONifiable> values, String key) {
    if (values == null) {
      put(key, null);
      return owner;
    }
    JSONArray array = new JSONArray();
    for (JSONifiable value : values) {
      // A null item keeps its slot as JSON null.
      array.put(value == null ? JSONObject.NULL : value.getJSONObject());
    }
    put(key, elementsOf(array));
    return owner;
  }

  public T setArrayOther(List<?> values, String key) {
    if (values == null) {
      put(key, null);
      return owner;
    }
    JSONArray array = new JSONArray();
    for (Object value : values) {
      array.put(value instanceof Enum ? ((Enum) value).name() : value);
    }
    put(key, elementsOf(array));
    return owner;
  }

  private static JSONObject elementsOf(JSONArray array) {
    try {
      return new JSONObject().put("elements", array);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private void put(String key, Object value) {
    try {
      // org.json's put with a Java null would remove the key; storing NULL keeps has() true while
      // isNotNull() is false, so a field set to null differs from one never set.
      getJSONObject().put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Invalid value for '" + key + "'", e);
    }
  }

  public void validateNull(Object value, String name) {
    if (value == null) {
      throw new IllegalArgumentException("'" + name + "' is required to be non-null");
    }
  }

  /**
   * A null value or a max of zero or less skips the check; with max 5, "abcdef" (6 characters) is
   * rejected.
   */
  public void validateLength(String value, long max) {
    if (value != null && max > 0 && value.length() > max) {
      throw new IllegalArgumentException("Maximum string length exceeded");
    }
  }

  public void writeToParcel(Parcel out, int flags) {
    // A reader of the parcel must take the JSON, the bundle and the change log in this order.
    JsonParcelHelper.wrap(getJSONObject()).writeToParcel(out, 0);
    out.writeBundle(bundle);
    out.writeBundle(changeLog);
  }

  @Override
  public String toString() {
    return owner.getClass().getSimpleName() + "{json='" + getJSONObject() + "'}";
  }
}
