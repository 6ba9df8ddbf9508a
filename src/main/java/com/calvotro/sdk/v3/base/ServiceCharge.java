/*
 * Holds a service charge as a JSON object inside a GenericClient, with five keys: id, name,
 * enabled, percentage and percentageDecimal. Each getter extracts its key with its declared type.
 * Each setter stores the value under the same key and returns a ServiceCharge, so calls can be
 * chained. validate checks nothing. CREATOR rebuilds a record from parcelled JSON text, then a
 * bundle and a change log; JSON_CREATOR builds one straight from a JSONObject.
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
 * A service charge of the merchant or an order.
 */
public class ServiceCharge extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<ServiceCharge> genClient = new GenericClient<ServiceCharge>(this);

  public ServiceCharge() {
    super();
  }

  public ServiceCharge(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  /**
   * Returns a boxed Boolean. If it is null, unboxing it into a boolean throws
   * NullPointerException, so check it before using it in a condition.
   */
  public Boolean getEnabled() {
    return genClient.extractOther("enabled", Boolean.class);
  }

  /**
   * percentage and percentageDecimal are separate keys, both read as Long; nothing here derives
   * one from the other.
   */
  public Long getPercentage() {
    return genClient.extractOther("percentage", Long.class);
  }

  public Long getPercentageDecimal() {
    return genClient.extractOther("percentageDecimal", Long.class);
  }

  public ServiceCharge setId(String id) {
    return genClient.setOther(id, "id");
  }

  public ServiceCharge setName(String name) {
    return genClient.setOther(name, "name");
  }

  public ServiceCharge setEnabled(Boolean enabled) {
    return genClient.setOther(enabled, "enabled");
  }

  public ServiceCharge setPercentage(Long percentage) {
    return genClient.setOther(percentage, "percentage");
  }

  public ServiceCharge setPercentageDecimal(Long percentageDecimal) {
    return genClient.setOther(percentageDecimal, "percentageDecimal");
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

  public static final Parcelable.Creator<ServiceCharge> CREATOR = new Parcelable.Creator<ServiceCharge>() {
    @Override
    public ServiceCharge createFromParcel(Parcel in) {
      // The reads follow the parcel's order: JSON text, then the data bundle, then the change log.
      ServiceCharge instance = new ServiceCharge(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public ServiceCharge[] newArray(int size) {
      return new ServiceCharge[size];
    }
  };

  public static final JSONifiable.Creator<ServiceCharge> JSON_CREATOR = new JSONifiable.Creator<ServiceCharge>() {
    @Override
    public ServiceCharge create(JSONObject jsonObject) {
      return new ServiceCharge(jsonObject);
    }
  };
}
