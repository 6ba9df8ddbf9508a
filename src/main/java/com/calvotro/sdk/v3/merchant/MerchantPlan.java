/*
 * Holds a merchant plan record as JSON inside a GenericClient; only its id has an accessor here.
 * It can be built from JSON through JSON_CREATOR or rebuilt from a Parcel through CREATOR.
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
 * The service plan a merchant is on.
 */
public class MerchantPlan extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Sole holder of the plan's state; its setter comes back typed as MerchantPlan.
   */
  private GenericClient<MerchantPlan> genClient = new GenericClient<MerchantPlan>(this);

  public MerchantPlan() {
    super();
  }

  public MerchantPlan(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    // The only key with an accessor; other keys in the JSON stay reachable only through
    // getJSONObject.
    return genClient.extractOther("id", String.class);
  }

  public MerchantPlan setId(String id) {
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

  public static final Parcelable.Creator<MerchantPlan> CREATOR = new Parcelable.Creator<MerchantPlan>() {
    @Override
    public MerchantPlan createFromParcel(Parcel in) {
      // Reads the parcel in the order it was written: the JSON record, then a bundle read with
      // this creator's class loader, then the change-log bundle.
      MerchantPlan instance = new MerchantPlan(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public MerchantPlan[] newArray(int size) {
      return new MerchantPlan[size];
    }
  };

  public static final JSONifiable.Creator<MerchantPlan> JSON_CREATOR = new JSONifiable.Creator<MerchantPlan>() {
    @Override
    public MerchantPlan create(JSONObject jsonObject) {
      return new MerchantPlan(jsonObject);
    }
  };
}
