/*
 * Wraps a cash-advance extra as an untyped JSON object with no field accessors of its own, so its
 * content is reached only through getJSONObject. It can be built empty, from a parsed JSONObject,
 * from JSON text, from a parcel via CREATOR, or through JSON_CREATOR, which Payment uses for its
 * cashAdvanceExtra field.
 */
package com.calvotro.sdk.v3.payments;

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
 * Extra data of a cash advance payment, kept as given.
 */
public class CashAdvanceExtra extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<CashAdvanceExtra> genClient = new GenericClient<CashAdvanceExtra>(this);

  public CashAdvanceExtra() {
    super();
  }

  public CashAdvanceExtra(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Builds the record from its JSON text. */
  public CashAdvanceExtra(String json) {
    this();
    // A parse failure surfaces as an IllegalArgumentException wrapping the JSONException, so
    // callers of this constructor handle no checked exception.
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Nothing is checked here.
   */
  @Override
  public void validate() {
  }

  /**
   * Reads the JSON wrapper, then the bundle, then the change-log bundle, in the order the parcel
   * holds them.
   */
  public static final Parcelable.Creator<CashAdvanceExtra> CREATOR = new Parcelable.Creator<CashAdvanceExtra>() {
    @Override
    public CashAdvanceExtra createFromParcel(Parcel in) {
      CashAdvanceExtra instance = new CashAdvanceExtra(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public CashAdvanceExtra[] newArray(int size) {
      return new CashAdvanceExtra[size];
    }
  };

  public static final JSONifiable.Creator<CashAdvanceExtra> JSON_CREATOR = new JSONifiable.Creator<CashAdvanceExtra>() {
    @Override
    public CashAdvanceExtra create(JSONObject jsonObject) {
      return new CashAdvanceExtra(jsonObject);
    }
  };
}
