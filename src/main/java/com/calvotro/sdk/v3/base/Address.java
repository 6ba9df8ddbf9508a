/*
 * Keeps an address as an opaque JSON object in a GenericClient. It has no field accessors, so its
 * only view of the data is getJSONObject. A parcel carries the JSON text, then a bundle, then a
 * change log, and CREATOR reads them back in that order into a new instance. JSON_CREATOR builds
 * one straight from a JSONObject.
 */
package com.calvotro.sdk.v3.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A merchant's postal address, kept as the JSON it came in.
 */
public class Address extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Address> genClient = new GenericClient<Address>(this);

  public Address() {
    super();
  }

  public Address(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Empty: no constraint is checked, so any JSON passes.
   */
  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    @Override
    public Address createFromParcel(Parcel in) {
      Address instance = new Address(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The change log bundle is read without a class loader, unlike the data bundle before it.
      // Both must follow the JSON text.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  public static final JSONifiable.Creator<Address> JSON_CREATOR = new JSONifiable.Creator<Address>() {
    @Override
    public Address create(JSONObject jsonObject) {
      return new Address(jsonObject);
    }
  };
}
