/*
 * Wraps one email address string, stored under the key emailAddress in a GenericClient's JSON
 * state. Customer keeps a list of these built through JSON_CREATOR, and CREATOR rebuilds one from
 * a Parcel.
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
 * A customer's email address.
 */
public class EmailAddress extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<EmailAddress> genClient = new GenericClient<EmailAddress>(this);

  public EmailAddress() {
    super();
  }

  /**
   * Hands the JSON to genClient after the no-arg constructor has run; both creators use this path.
   */
  public EmailAddress(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getEmailAddress() {
    return genClient.extractOther("emailAddress", String.class);
  }

  /**
   * Returns the EmailAddress that genClient.setOther yields, so the call can be chained.
   */
  public EmailAddress setEmailAddress(String emailAddress) {
    return genClient.setOther(emailAddress, "emailAddress");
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

  public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
    @Override
    public EmailAddress createFromParcel(Parcel in) {
      // Reads the wrapped JSON, then the bundle with this SDK's class loader, then the change-log
      // bundle, in the order they sit in the parcel; swapping any two would misread it.
      EmailAddress instance = new EmailAddress(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public EmailAddress[] newArray(int size) {
      return new EmailAddress[size];
    }
  };

  public static final JSONifiable.Creator<EmailAddress> JSON_CREATOR = new JSONifiable.Creator<EmailAddress>() {
    @Override
    public EmailAddress create(JSONObject jsonObject) {
      return new EmailAddress(jsonObject);
    }
  };
}
