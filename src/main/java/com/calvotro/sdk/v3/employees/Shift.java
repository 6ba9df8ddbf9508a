/*
 * Holds a work shift's id in a GenericClient's JSON state, read and written under the key id.
 * CREATOR rebuilds a Shift from a Parcel and JSON_CREATOR from a JSONObject, both through the JSON
 * constructor.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * An employee's work shift.
 */
public class Shift extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Shift> genClient = new GenericClient<Shift>(this);

  public Shift() {
    super();
  }

  /**
   * Runs the no-arg constructor, then hands the JSON to genClient as the object's state.
   */
  public Shift(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  /**
   * Returns the Shift that genClient.setOther yields, so the call can be chained.
   */
  public Shift setId(String id) {
    return genClient.setOther(id, "id");
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<Shift> CREATOR = new Parcelable.Creator<Shift>() {
    @Override
    public Shift createFromParcel(Parcel in) {
      // Reads the wrapped JSON first, then the bundle with this SDK's class loader, then the
      // change-log bundle; this order must match the order they were written into the parcel.
      Shift instance = new Shift(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Shift[] newArray(int size) {
      return new Shift[size];
    }
  };

  public static final JSONifiable.Creator<Shift> JSON_CREATOR = new JSONifiable.Creator<Shift>() {
    @Override
    public Shift create(JSONObject jsonObject) {
      return new Shift(jsonObject);
    }
  };
}
