/*
 * Holds an item's stock level as JSON inside a GenericClient. Item reads it under "itemStock"
 * through JSON_CREATOR, and CREATOR rebuilds it from a Parcel.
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
 * How many of an item are in stock.
 */
public class ItemStock extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the stock record's state; its setter comes back typed as ItemStock.
   */
  private GenericClient<ItemStock> genClient = new GenericClient<ItemStock>(this);

  public ItemStock() {
    super();
  }

  public ItemStock(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public Double getQuantity() {
    // The quantity is a Double rather than a whole count, so fractional stock such as 2.5 can be
    // stored.
    return genClient.extractOther("quantity", Double.class);
  }

  public ItemStock setQuantity(Double quantity) {
    return genClient.setOther(quantity, "quantity");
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

  public static final Parcelable.Creator<ItemStock> CREATOR = new Parcelable.Creator<ItemStock>() {
    @Override
    public ItemStock createFromParcel(Parcel in) {
      // Reads the parcel in the same order it was written: the JSON record, then a bundle read
      // with this creator's class loader, then the change-log bundle.
      ItemStock instance = new ItemStock(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public ItemStock[] newArray(int size) {
      return new ItemStock[size];
    }
  };

  public static final JSONifiable.Creator<ItemStock> JSON_CREATOR = new JSONifiable.Creator<ItemStock>() {
    @Override
    public ItemStock create(JSONObject jsonObject) {
      return new ItemStock(jsonObject);
    }
  };
}
