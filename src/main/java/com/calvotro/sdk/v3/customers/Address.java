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
 * A customer's postal address.
 */
public class Address extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Bound to this instance when the object is built; every accessor below and both creators go
   * through it.
   */
  private GenericClient<Address> genClient = new GenericClient<Address>(this);

  public Address() {
    super();
  }

  /**
   * Runs the no-arg constructor first, then hands the JSON to genClient as the object's state;
   * both creators build through here.
   */
  public Address(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getAddress1() {
    return genClient.extractOther("address1", String.class);
  }

  public String getAddress2() {
    return genClient.extractOther("address2", String.class);
  }

  public String getAddress3() {
    return genClient.extractOther("address3", String.class);
  }

  public String getCity() {
    return genClient.extractOther("city", String.class);
  }

  public String getState() {
    return genClient.extractOther("state", String.class);
  }

  public String getCountry() {
    return genClient.extractOther("country", String.class);
  }

  public String getZip() {
    return genClient.extractOther("zip", String.class);
  }

  /**
   * Each setter returns the Address that genClient.setOther yields, so calls can be chained, as in
   * new Address().setCity(c).setZip(z).
   */
  public Address setAddress1(String address1) {
    return genClient.setOther(address1, "address1");
  }

  public Address setAddress2(String address2) {
    return genClient.setOther(address2, "address2");
  }

  public Address setAddress3(String address3) {
    return genClient.setOther(address3, "address3");
  }

  public Address setCity(String city) {
    return genClient.setOther(city, "city");
  }

  public Address setState(String state) {
    return genClient.setOther(state, "state");
  }

  public Address setCountry(String country) {
    return genClient.setOther(country, "country");
  }

  public Address setZip(String zip) {
    return genClient.setOther(zip, "zip");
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

  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    @Override
    public Address createFromParcel(Parcel in) {
      // Parcel reads are sequential and must keep this order: the wrapped JSON object, then the
      // bundle, read with this SDK's class loader so its own Parcelable types resolve, then the
      // change-log bundle.
      Address instance = new Address(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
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
