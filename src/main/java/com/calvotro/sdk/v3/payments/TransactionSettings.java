/*
 * Carries settings for one transaction as a JSON object held by a GenericClient. The only setting
 * here is the cloverShouldHandleReceipts flag, which is read, tested for presence and written
 * through the client under one key. CREATOR rebuilds the object from a parcel, and JSON_CREATOR or
 * the constructor builds it from JSON.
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
 * Per-transaction settings handed to the payment app.
 */
public class TransactionSettings extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Owns the JSON that holds the flag; nothing else in the class stores data.
   */
  private GenericClient<TransactionSettings> genClient = new GenericClient<TransactionSettings>(this);

  public TransactionSettings() {
    super();
  }

  public TransactionSettings(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public Boolean getCloverShouldHandleReceipts() {
    return genClient.extractOther("cloverShouldHandleReceipts", Boolean.class);
  }

  /**
   * Presence test for the flag's key, done by the client without returning the value.
   */
  public boolean isNotNullCloverShouldHandleReceipts() {
    return genClient.isNotNull("cloverShouldHandleReceipts");
  }

  public TransactionSettings setCloverShouldHandleReceipts(Boolean cloverShouldHandleReceipts) {
    return genClient.setOther(cloverShouldHandleReceipts, "cloverShouldHandleReceipts");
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

  public static final Parcelable.Creator<TransactionSettings> CREATOR = new Parcelable.Creator<TransactionSettings>() {
    @Override
    public TransactionSettings createFromParcel(Parcel in) {
      // Restores the JSON first; the bundle and then the change log follow it in the parcel and
      // are read after it in that order.
      TransactionSettings instance = new TransactionSettings(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public TransactionSettings[] newArray(int size) {
      return new TransactionSettings[size];
    }
  };

  public static final JSONifiable.Creator<TransactionSettings> JSON_CREATOR = new JSONifiable.Creator<TransactionSettings>() {
    @Override
    public TransactionSettings create(JSONObject jsonObject) {
      return new TransactionSettings(jsonObject);
    }
  };
}
