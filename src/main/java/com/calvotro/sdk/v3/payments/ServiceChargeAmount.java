/*
 * Keeps a service-charge amount as keys of a JSON object owned by a GenericClient, and the typed
 * getters and setters read and write those keys by name. Instances are built from JSON by the
 * constructor or JSON_CREATOR. CREATOR rebuilds them from a parcel by restoring the JSON and then
 * two bundles.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * The part of a service charge that a payment or refund carries.
 */
public class ServiceChargeAmount extends GenericParcelable implements JSONifiable, Validator {

  /**
   * This is the object's only state: every accessor, both creators and getJSONObject work through
   * this client.
   */
  private GenericClient<ServiceChargeAmount> genClient = new GenericClient<ServiceChargeAmount>(this);

  public ServiceChargeAmount() {
    super();
  }

  public ServiceChargeAmount(JSONObject jsonObject) {
    // Calling this() first runs the field initializer, so genClient exists before the JSON is
    // attached to it.
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Long getAmount() {
    return genClient.extractOther("amount", Long.class);
  }

  /**
   * Presence check on the "amount" key, answered by the client instead of by reading the value.
   */
  public boolean isNotNullAmount() {
    return genClient.isNotNull("amount");
  }

  public ServiceChargeAmount setId(String id) {
    return genClient.setOther(id, "id");
  }

  public ServiceChargeAmount setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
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

  public static final Parcelable.Creator<ServiceChargeAmount> CREATOR = new Parcelable.Creator<ServiceChargeAmount>() {
    @Override
    public ServiceChargeAmount createFromParcel(Parcel in) {
      // Parcel data is read in sequence: the JSON wrapper comes off first, then the bundle, then
      // the change log. This order must match the order in which they were written.
      ServiceChargeAmount instance = new ServiceChargeAmount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public ServiceChargeAmount[] newArray(int size) {
      return new ServiceChargeAmount[size];
    }
  };

  public static final JSONifiable.Creator<ServiceChargeAmount> JSON_CREATOR = new JSONifiable.Creator<ServiceChargeAmount>() {
    @Override
    public ServiceChargeAmount create(JSONObject jsonObject) {
      return new ServiceChargeAmount(jsonObject);
    }
  };
}
