/*
 * Holds one variant option as JSON inside a GenericClient, with its attribute kept as a Reference.
 * The option can be built from JSON through JSON_CREATOR or rebuilt from a Parcel through CREATOR.
 * resetChangeLog clears the change log restored by the parcel read.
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

import org.json.JSONObject;

/**
 * One value of a variant attribute (e.g. "Large" of "Size").
 */
public class Option extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the option's state; its setters come back typed as Option.
   */
  private GenericClient<Option> genClient = new GenericClient<Option>(this);

  public Option() {
    super();
  }

  public Option(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Option setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Option setName(String name) {
    return genClient.setOther(name, "name");
  }

  public Reference getAttribute() {
    // Built by Reference.JSON_CREATOR, so this is a Reference to the attribute, not the attribute
    // record itself.
    return genClient.extractRecord("attribute", Reference.JSON_CREATOR);
  }

  public Option setAttribute(Reference attribute) {
    return genClient.setRecord(attribute, "attribute");
  }

  /** Forgets the recorded changes, so a freshly loaded record shows no pending edits. */
  public void resetChangeLog() {
    // Passing null drops the change log that CREATOR reads as the last part of the parcel.
    genClient.setChangeLog(null);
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

  public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
    @Override
    public Option createFromParcel(Parcel in) {
      // Reads the parcel in the order it was written: the JSON record, then a bundle read with
      // this creator's class loader, then the change-log bundle.
      Option instance = new Option(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Option[] newArray(int size) {
      return new Option[size];
    }
  };

  public static final JSONifiable.Creator<Option> JSON_CREATOR = new JSONifiable.Creator<Option>() {
    @Override
    public Option create(JSONObject jsonObject) {
      return new Option(jsonObject);
    }
  };
}
