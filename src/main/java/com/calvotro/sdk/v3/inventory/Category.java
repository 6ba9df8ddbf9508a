/*
 * Holds an inventory category's id, name and a list of Reference entries for its items, all in a
 * GenericClient's JSON state. Items are read through Reference.JSON_CREATOR and written with
 * setArrayRecord under the same items key. CREATOR and JSON_CREATOR rebuild a Category from a
 * Parcel or a JSONObject.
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

import java.util.List;

import org.json.JSONObject;

/**
 * An inventory category and the items in it.
 */
public class Category extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Category> genClient = new GenericClient<Category>(this);

  public Category() {
    super();
  }

  /**
   * Runs the no-arg constructor, then hands the JSON to genClient as the object's state; both
   * creators use this path.
   */
  public Category(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Category setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Category setName(String name) {
    return genClient.setOther(name, "name");
  }

  /**
   * Each entry is built by Reference.JSON_CREATOR, so the key and creator must stay paired with
   * setItems, which writes the same key.
   */
  public List<Reference> getItems() {
    return genClient.extractListRecord("items", Reference.JSON_CREATOR);
  }

  public Category setItems(List<Reference> items) {
    return genClient.setArrayRecord(items, "items");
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

  public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel in) {
      // Parcel reads are sequential: the wrapped JSON, then the bundle with this SDK's class
      // loader, then the change-log bundle; any other order would misread the data.
      Category instance = new Category(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };

  public static final JSONifiable.Creator<Category> JSON_CREATOR = new JSONifiable.Creator<Category>() {
    @Override
    public Category create(JSONObject jsonObject) {
      return new Category(jsonObject);
    }
  };
}
