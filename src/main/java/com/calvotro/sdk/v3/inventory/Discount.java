/*
 * Holds one discount record as JSON inside a GenericClient. Each getter and setter reads or writes
 * one named key through genClient. The JSONObject constructor and JSON_CREATOR load a whole record
 * at once, and CREATOR rebuilds an instance from a Parcel. getJSONObject returns what genClient
 * holds, so the JSON view and the parcel rebuild go through the same client.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A discount kept in inventory: a fixed amount in cents (negative) or a whole percentage.
 */
public class Discount extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of this record's state. It is built with this instance, and its setters come back
   * typed as Discount, so calls can be chained.
   */
  private GenericClient<Discount> genClient = new GenericClient<Discount>(this);

  public Discount() {
    super();
  }

  public Discount(JSONObject jsonObject) {
    this();
    // The JSON object is handed to genClient as given; no key is checked or filled in here.
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Discount setId(String id) {
    return genClient.setOther(id, "id");
  }

  public boolean isNotNullId() {
    return genClient.isNotNull("id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Discount setName(String name) {
    return genClient.setOther(name, "name");
  }

  public Long getAmount() {
    return genClient.extractOther("amount", Long.class);
  }

  public Discount setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
  }

  public Long getPercentage() {
    return genClient.extractOther("percentage", Long.class);
  }

  public Discount setPercentage(Long percentage) {
    return genClient.setOther(percentage, "percentage");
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

  public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
    @Override
    public Discount createFromParcel(Parcel in) {
      // Reads the parcel in a fixed order: the wrapped JSON record, then a bundle, then the
      // change-log bundle. That order must match the order the parcel was written in, or each read
      // picks up the wrong data.
      Discount instance = new Discount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous creator class, so this bundle is read with the loader
      // that loaded this code.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Unlike the bundle above, this one is read without a class loader.
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Discount[] newArray(int size) {
      return new Discount[size];
    }
  };

  public static final JSONifiable.Creator<Discount> JSON_CREATOR = new JSONifiable.Creator<Discount>() {
    @Override
    public Discount create(JSONObject jsonObject) {
      // Lets code that takes a JSONifiable.Creator build a Discount from one JSONObject.
      return new Discount(jsonObject);
    }
  };
}
