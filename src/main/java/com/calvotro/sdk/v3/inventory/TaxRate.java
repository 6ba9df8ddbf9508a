/*
 * Holds one tax rate as JSON inside a GenericClient: its id, name, scaled rate and default flag.
 * Item's tax rate list is built through this class's JSON_CREATOR, and CREATOR rebuilds a rate
 * from a Parcel.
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
 * A tax rate; rate is scaled by 1e7 (10% = 1000000).
 */
public class TaxRate extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the rate's state; its setters come back typed as TaxRate.
   */
  private GenericClient<TaxRate> genClient = new GenericClient<TaxRate>(this);

  public TaxRate() {
    super();
  }

  public TaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public TaxRate setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public TaxRate setName(String name) {
    return genClient.setOther(name, "name");
  }

  public Long getRate() {
    // A Long, so rates are whole numbers on the scaled form. For example, 8.25% is stored as
    // 825000, since 0.0825 × 10000000 = 825000.
    return genClient.extractOther("rate", Long.class);
  }

  public TaxRate setRate(Long rate) {
    return genClient.setOther(rate, "rate");
  }

  public Boolean getIsDefault() {
    // A Boolean read from "isDefault", which may come back null when the key is absent.
    return genClient.extractOther("isDefault", Boolean.class);
  }

  public TaxRate setIsDefault(Boolean isDefault) {
    return genClient.setOther(isDefault, "isDefault");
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

  public static final Parcelable.Creator<TaxRate> CREATOR = new Parcelable.Creator<TaxRate>() {
    @Override
    public TaxRate createFromParcel(Parcel in) {
      // Reads the parcel in the order it was written: the JSON record, then a bundle read with
      // this creator's class loader, then the change-log bundle.
      TaxRate instance = new TaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public TaxRate[] newArray(int size) {
      return new TaxRate[size];
    }
  };

  public static final JSONifiable.Creator<TaxRate> JSON_CREATOR = new JSONifiable.Creator<TaxRate>() {
    @Override
    public TaxRate create(JSONObject jsonObject) {
      return new TaxRate(jsonObject);
    }
  };
}
