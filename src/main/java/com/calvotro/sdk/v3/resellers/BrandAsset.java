/*
 * Holds a brand asset's JSON in a GenericClient and exposes its type key. Besides the JSONObject
 * constructor and JSON_CREATOR, an asset can be parsed from JSON text, and a parse failure then
 * becomes an unchecked exception.
 */
package com.calvotro.sdk.v3.resellers;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reseller's brand asset (e.g. a logo) of a type, as the brand assets provider returns it in JSON.
 */
public class BrandAsset extends GenericParcelable implements JSONifiable, Validator {

  /**
   * All of the asset's data lives in this client's JSON; the class has no other instance state.
   */
  private GenericClient<BrandAsset> genClient = new GenericClient<BrandAsset>(this);

  public BrandAsset() {
    super();
  }

  public BrandAsset(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Parses the JSON text; bad text throws IllegalArgumentException. */
  public BrandAsset(String json) {
    // this() comes first so that genClient is set before the parsed object is handed to it.
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // The JSONException is kept as the cause, so the parser's own message stays available to the
      // caller.
      throw new IllegalArgumentException(e);
    }
  }

  public String getType() {
    return genClient.extractOther("type", String.class);
  }

  public BrandAsset setType(String type) {
    return genClient.setOther(type, "type");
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

  public static final Parcelable.Creator<BrandAsset> CREATOR = new Parcelable.Creator<BrandAsset>() {
    @Override
    public BrandAsset createFromParcel(Parcel in) {
      // The parcel holds the JSON first, then a bundle, then the change log, and the reads follow
      // that order.
      BrandAsset instance = new BrandAsset(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public BrandAsset[] newArray(int size) {
      return new BrandAsset[size];
    }
  };

  public static final JSONifiable.Creator<BrandAsset> JSON_CREATOR = new JSONifiable.Creator<BrandAsset>() {
    @Override
    public BrandAsset create(JSONObject jsonObject) {
      return new BrandAsset(jsonObject);
    }
  };
}
