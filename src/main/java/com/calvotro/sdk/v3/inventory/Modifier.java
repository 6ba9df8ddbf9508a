/*
 * Holds one modifier as JSON inside a GenericClient, with a Reference back to its group. It can be
 * built from JSON, copied from another Modifier by a JSON round trip, or rebuilt from a Parcel
 * through CREATOR. ModifierGroup's modifier list is filled through JSON_CREATOR.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of a modifier group, with its price in cents (may be absent).
 */
public class Modifier extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the modifier's state; its setters come back typed as Modifier.
   */
  private GenericClient<Modifier> genClient = new GenericClient<Modifier>(this);

  public Modifier() {
    super();
  }

  public Modifier(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy, through the JSON text. */
  public Modifier(Modifier src) {
    this();
    try {
      // The source is turned into JSON text and parsed back, so the copy shares no JSONObject with
      // src, and edits to one do not show in the other. Only the JSON data is carried over; src's
      // bundle and change log are not copied. A null src throws NullPointerException.
      genClient.setJsonObject(new JSONObject(src.getJSONObject().toString()));
    } catch (JSONException e) {
      // Parsing text that a JSONObject produced should not fail. The checked exception is wrapped
      // so that the constructor declares none.
      throw new IllegalArgumentException(e);
    }
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Modifier setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Modifier setName(String name) {
    return genClient.setOther(name, "name");
  }

  public String getAlternateName() {
    return genClient.extractOther("alternateName", String.class);
  }

  public Modifier setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, "alternateName");
  }

  public Long getPrice() {
    return genClient.extractOther("price", Long.class);
  }

  public Modifier setPrice(Long price) {
    return genClient.setOther(price, "price");
  }

  public boolean hasPrice() {
    // Asks genClient.has about the "price" key, a presence test rather than a read of its value,
    // which matches a price that may be absent.
    return genClient.has("price");
  }

  public Reference getModifierGroup() {
    // Built by Reference.JSON_CREATOR, so this is a Reference to the owning group, not a
    // ModifierGroup record.
    return genClient.extractRecord("modifierGroup", Reference.JSON_CREATOR);
  }

  public Modifier setModifierGroup(Reference modifierGroup) {
    return genClient.setRecord(modifierGroup, "modifierGroup");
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

  public static final Parcelable.Creator<Modifier> CREATOR = new Parcelable.Creator<Modifier>() {
    @Override
    public Modifier createFromParcel(Parcel in) {
      // Reads the parcel in the order it was written: the JSON record, then a bundle read with
      // this creator's class loader, then the change-log bundle.
      Modifier instance = new Modifier(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Modifier[] newArray(int size) {
      return new Modifier[size];
    }
  };

  public static final JSONifiable.Creator<Modifier> JSON_CREATOR = new JSONifiable.Creator<Modifier>() {
    @Override
    public Modifier create(JSONObject jsonObject) {
      return new Modifier(jsonObject);
    }
  };
}
