/*
 * Holds a merchant order type as JSON in a GenericClient, with a getter and setter for each key
 * and Parcel and JSON creators built the same way as Order's. Its setters return whatever
 * genClient.setOther gives back and keep no change log themselves.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A merchant order type (for example dine in or to go).
 */
public class OrderType extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<OrderType> genClient = new GenericClient<OrderType>(this);

  public OrderType() {
    super();
  }

  public OrderType(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public OrderType setId(String id) {
    // All six setters return setOther's result directly, and unlike Order's setters, none of them
    // records the key.
    return genClient.setOther(id, "id");
  }

  public String getLabel() {
    return genClient.extractOther("label", String.class);
  }

  public OrderType setLabel(String label) {
    return genClient.setOther(label, "label");
  }

  public String getLabelKey() {
    return genClient.extractOther("labelKey", String.class);
  }

  public OrderType setLabelKey(String labelKey) {
    return genClient.setOther(labelKey, "labelKey");
  }

  public Boolean getTaxable() {
    return genClient.extractOther("taxable", Boolean.class);
  }

  public OrderType setTaxable(Boolean taxable) {
    // taxable is only stored here. OrderCalc decides tax from the order's taxRemoved flag and each
    // line's tax rates, not from this value.
    return genClient.setOther(taxable, "taxable");
  }

  public Boolean getIsDefault() {
    return genClient.extractOther("isDefault", Boolean.class);
  }

  public OrderType setIsDefault(Boolean isDefault) {
    return genClient.setOther(isDefault, "isDefault");
  }

  public Boolean getIsDeleted() {
    return genClient.extractOther("isDeleted", Boolean.class);
  }

  public OrderType setIsDeleted(Boolean isDeleted) {
    return genClient.setOther(isDeleted, "isDeleted");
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

  public static final Parcelable.Creator<OrderType> CREATOR = new Parcelable.Creator<OrderType>() {
    @Override
    public OrderType createFromParcel(Parcel in) {
      // The read order matches Order.CREATOR: JSON first, then a Bundle with this class's loader,
      // then the change log. OrderType has no field for that log, so it goes only to genClient.
      OrderType instance = new OrderType(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public OrderType[] newArray(int size) {
      return new OrderType[size];
    }
  };

  /**
   * Order.getOrderType uses this to turn the nested orderType JSON into an OrderType.
   */
  public static final JSONifiable.Creator<OrderType> JSON_CREATOR = new JSONifiable.Creator<OrderType>() {
    @Override
    public OrderType create(JSONObject jsonObject) {
      return new OrderType(jsonObject);
    }
  };
}
