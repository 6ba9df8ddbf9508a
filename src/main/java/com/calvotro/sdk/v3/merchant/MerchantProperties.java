/*
 * Wraps a merchant's properties record as JSON held in one GenericClient, and exposes only its id.
 * Instances are built empty, from a JSONObject, from a Parcel through CREATOR, or through
 * JSON_CREATOR. The getter, the setter and getJSONObject all delegate to that same client, so it
 * is the only place the record's state lives.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A merchant's properties.
 */
public class MerchantProperties extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Built with this, so each instance has its own client bound to it; the JSON constructor and
   * both creators fill this field, and getGenericClient hands it to the superclass.
   */
  private GenericClient<MerchantProperties> genClient = new GenericClient<MerchantProperties>(this);

  public MerchantProperties() {
    super();
  }

  public MerchantProperties(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public MerchantProperties setId(String id) {
    // Returns whatever genClient.setOther gives back, typed as MerchantProperties through the
    // client's generic parameter.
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

  public static final Parcelable.Creator<MerchantProperties> CREATOR = new Parcelable.Creator<MerchantProperties>() {
    @Override
    public MerchantProperties createFromParcel(Parcel in) {
      // A Parcel is read in sequence, so these reads must follow the order in which the data was
      // written: the wrapped JSON object first, then the bundle, then the change log.
      MerchantProperties instance = new MerchantProperties(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public MerchantProperties[] newArray(int size) {
      return new MerchantProperties[size];
    }
  };

  public static final JSONifiable.Creator<MerchantProperties> JSON_CREATOR = new JSONifiable.Creator<MerchantProperties>() {
    @Override
    public MerchantProperties create(JSONObject jsonObject) {
      return new MerchantProperties(jsonObject);
    }
  };
}
