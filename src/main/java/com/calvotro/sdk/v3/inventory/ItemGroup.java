/*
 * Holds a variant group's id and name as JSON inside a GenericClient, read and written one key at
 * a time. It is rebuilt from JSON through JSON_CREATOR or from a Parcel through CREATOR. Item
 * points at a group through a Reference under "itemGroup", not through this type.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A group of items that are variants of one product.
 */
public class ItemGroup extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the group's state; its setters come back typed as ItemGroup.
   */
  private GenericClient<ItemGroup> genClient = new GenericClient<ItemGroup>(this);

  public ItemGroup() {
    super();
  }

  public ItemGroup(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public ItemGroup setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public ItemGroup setName(String name) {
    return genClient.setOther(name, "name");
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

  public static final Parcelable.Creator<ItemGroup> CREATOR = new Parcelable.Creator<ItemGroup>() {
    @Override
    public ItemGroup createFromParcel(Parcel in) {
      // The parcel is read in a fixed order: the JSON record, then a bundle read with this
      // creator's class loader, then the change-log bundle. The order must match the order used
      // when writing.
      ItemGroup instance = new ItemGroup(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public ItemGroup[] newArray(int size) {
      return new ItemGroup[size];
    }
  };

  public static final JSONifiable.Creator<ItemGroup> JSON_CREATOR = new JSONifiable.Creator<ItemGroup>() {
    @Override
    public ItemGroup create(JSONObject jsonObject) {
      // Lets code that takes a JSONifiable.Creator build an ItemGroup from one JSONObject.
      return new ItemGroup(jsonObject);
    }
  };
}
