/*
 * Data object with no typed fields: all of its state lives in a GenericClient that holds a
 * JSONObject. JSON, toString and parcel calls are simply forwarded to that client. validate checks
 * nothing, which matches Constraints, where every field is optional. CREATOR reads a wrapped JSON
 * object, then a data bundle, then a change-log bundle, so the writer must produce that same
 * order.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public final class Metric implements Parcelable, JSONifiable, Validator {
  public interface Constraints {
    public static final boolean ID_IS_REQUIRED = false;
    public static final boolean NAME_IS_REQUIRED = false;
    public static final boolean VALUE_IS_REQUIRED = false;
    public static final boolean HOST_IS_REQUIRED = false;
    public static final boolean TIME_IS_REQUIRED = false;
    public static final boolean TAGS_IS_REQUIRED = false;
  }

  // static helpers for generic json and parcelable stuff

  /**
   * Parcelable creator for Metric.
   */
  public final static Parcelable.Creator<Metric> CREATOR = new Parcelable.Creator<Metric>() {
    @Override
    public Metric createFromParcel(Parcel in) {
      Metric instance = new Metric(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with this creator's class loader so that parcelable values inside it
      // can be unmarshalled; the change-log bundle is read without one.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Metric[] newArray(int size) {
      return new Metric[size];
    }
  };
  /**
   * Json creator for Metric.
   */
  public static final JSONifiable.Creator<Metric> JSON_CREATOR = new JSONifiable.Creator<Metric>() {
    @Override
    public Metric create(JSONObject jsonObject) {
      return new Metric(jsonObject);
    }
  };
  private GenericClient<Metric> genClient = new GenericClient<Metric>(this);

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  @Override
  public void validate() {
  }

  public Metric() {
  }

  public Metric(JSONObject jsonObject) {
    genClient.setJsonObject(jsonObject);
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
