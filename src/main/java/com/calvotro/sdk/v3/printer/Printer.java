/*
 * Models a printer by its id alone, kept in a JSON object that a GenericClient owns. It moves
 * between processes through CREATOR or is built from JSON.
 */
package com.calvotro.sdk.v3.printer;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A printer set up for the merchant.
 */
public class Printer extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Single holder of the printer's data; getId and setId read and write its "id" key.
   */
  private GenericClient<Printer> genClient = new GenericClient<Printer>(this);

  public Printer() {
    super();
  }

  public Printer(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Printer setId(String id) {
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

  /**
   * Nothing is checked, so a printer without an id is accepted.
   */
  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {
    @Override
    public Printer createFromParcel(Parcel in) {
      // Rebuilds the JSON from the parcel before reading the bundle and change log that were
      // written after it.
      Printer instance = new Printer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Printer[] newArray(int size) {
      return new Printer[size];
    }
  };

  public static final JSONifiable.Creator<Printer> JSON_CREATOR = new JSONifiable.Creator<Printer>() {
    @Override
    public Printer create(JSONObject jsonObject) {
      // Equivalent to the JSONObject constructor.
      return new Printer(jsonObject);
    }
  };
}
