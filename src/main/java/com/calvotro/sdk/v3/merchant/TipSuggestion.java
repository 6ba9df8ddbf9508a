/*
 * Represents a tip suggestion record that exposes only its id, kept as JSON in a GenericClient.
 * The constructors, the Parcel CREATOR and JSON_CREATOR all fill that one client, and
 * getJSONObject hands its JSON back.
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
 * A suggested tip offered on payment.
 */
public class TipSuggestion extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<TipSuggestion> genClient = new GenericClient<TipSuggestion>(this);

  public TipSuggestion() {
    super();
  }

  public TipSuggestion(JSONObject jsonObject) {
    this();
    // this() runs first so genClient exists, and then the given JSONObject becomes the record's
    // contents; getId reads its "id" key through the same client.
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public TipSuggestion setId(String id) {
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

  public static final Parcelable.Creator<TipSuggestion> CREATOR = new Parcelable.Creator<TipSuggestion>() {
    @Override
    public TipSuggestion createFromParcel(Parcel in) {
      // The three reads must come in the order the parcel was written, wrapped JSON, then bundle,
      // then change log, or each would read data meant for another.
      TipSuggestion instance = new TipSuggestion(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public TipSuggestion[] newArray(int size) {
      return new TipSuggestion[size];
    }
  };

  public static final JSONifiable.Creator<TipSuggestion> JSON_CREATOR = new JSONifiable.Creator<TipSuggestion>() {
    @Override
    public TipSuggestion create(JSONObject jsonObject) {
      return new TipSuggestion(jsonObject);
    }
  };
}
