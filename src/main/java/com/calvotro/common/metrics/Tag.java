/*
 * Holds a metrics tag's key and value in a JSON object owned by GenericClient: the setters write
 * into it, and getJSONObject, toString and parceling read from it. A Tag can be rebuilt from JSON
 * through JSON_CREATOR or from a parcel through CREATOR.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * One key/value pair attached to a metric row, written as {"key": ..., "value": ...} into the
 * row's tags JSON array.
 */
public final class Tag implements Parcelable, JSONifiable, Validator {

  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
    @Override
    public Tag createFromParcel(Parcel in) {
      // Reads the wrapped JSON object first, then a bundle loaded with this class loader, then a
      // change-log bundle, in that order.
      Tag instance = new Tag(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Tag[] newArray(int size) {
      return new Tag[size];
    }
  };

  public static final JSONifiable.Creator<Tag> JSON_CREATOR = new JSONifiable.Creator<Tag>() {
    @Override
    public Tag create(JSONObject jsonObject) {
      return new Tag(jsonObject);
    }
  };

  private GenericClient<Tag> genClient = new GenericClient<Tag>(this);

  public Tag() {
  }

  public Tag(JSONObject jsonObject) {
    genClient.setJsonObject(jsonObject);
  }

  public Tag setKey(String key) {
    // Writes the string under the "key" field of the JSON object.
    return genClient.setOther(key, "key");
  }

  public Tag setValue(String value) {
    return genClient.setOther(value, "value");
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  @Override
  public void validate() {
  }

  @Override
  public String toString() {
    return genClient.toString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    genClient.writeToParcel(dest, flags);
  }
}
