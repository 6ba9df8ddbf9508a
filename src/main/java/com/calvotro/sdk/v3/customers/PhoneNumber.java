/*
 * Wraps one phone number string, stored under the key phoneNumber in a GenericClient's JSON state.
 * Customer keeps a list of these built through JSON_CREATOR, and CREATOR rebuilds one from a
 * Parcel.
 */
package com.calvotro.sdk.v3.customers;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A customer's phone number.
 */
public class PhoneNumber extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<PhoneNumber> genClient = new GenericClient<PhoneNumber>(this);

  public PhoneNumber() {
    super();
  }

  /**
   * Hands the JSON to genClient after the no-arg constructor has run; both creators use this path.
   */
  public PhoneNumber(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getPhoneNumber() {
    return genClient.extractOther("phoneNumber", String.class);
  }

  /**
   * Returns the PhoneNumber that genClient.setOther yields, so the call can be chained.
   */
  public PhoneNumber setPhoneNumber(String phoneNumber) {
    return genClient.setOther(phoneNumber, "phoneNumber");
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

  public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
    @Override
    public PhoneNumber createFromParcel(Parcel in) {
      // Reads the wrapped JSON, then the bundle with this SDK's class loader, then the change-log
      // bundle, in the order they sit in the parcel; swapping any two would misread it.
      PhoneNumber instance = new PhoneNumber(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public PhoneNumber[] newArray(int size) {
      return new PhoneNumber[size];
    }
  };

  public static final JSONifiable.Creator<PhoneNumber> JSON_CREATOR = new JSONifiable.Creator<PhoneNumber>() {
    @Override
    public PhoneNumber create(JSONObject jsonObject) {
      return new PhoneNumber(jsonObject);
    }
  };
}
