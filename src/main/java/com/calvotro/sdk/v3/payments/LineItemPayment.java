/*
 * Records one line item's share of a payment as a small JSON-backed record: an id, a percentage, a
 * bin name and a refunded flag. Payment holds a list of these, built through JSON_CREATOR, and
 * each one reads and writes its fields through its own GenericClient.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * The share of one line item that a payment pays.
 */
public class LineItemPayment extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<LineItemPayment> genClient = new GenericClient<LineItemPayment>(this);

  public LineItemPayment() {
    super();
  }

  public LineItemPayment(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  /**
   * Stored as a whole Long with no range check here, so any value is kept as given.
   */
  public Long getPercentage() {
    return genClient.extractOther("percentage", Long.class);
  }

  public String getBinName() {
    return genClient.extractOther("binName", String.class);
  }

  /**
   * Returned boxed, so unbox it only after ruling out null.
   */
  public Boolean getRefunded() {
    return genClient.extractOther("refunded", Boolean.class);
  }

  public LineItemPayment setId(String id) {
    return genClient.setOther(id, "id");
  }

  public LineItemPayment setPercentage(Long percentage) {
    return genClient.setOther(percentage, "percentage");
  }

  public LineItemPayment setBinName(String binName) {
    return genClient.setOther(binName, "binName");
  }

  /**
   * Writes this flag only; the parent payment's refunds list is not touched.
   */
  public LineItemPayment setRefunded(Boolean refunded) {
    return genClient.setOther(refunded, "refunded");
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
   * No field is checked.
   */
  @Override
  public void validate() {
  }

  /**
   * Three reads in parcel order: JSON wrapper, bundle, change-log bundle.
   */
  public static final Parcelable.Creator<LineItemPayment> CREATOR = new Parcelable.Creator<LineItemPayment>() {
    @Override
    public LineItemPayment createFromParcel(Parcel in) {
      LineItemPayment instance = new LineItemPayment(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public LineItemPayment[] newArray(int size) {
      return new LineItemPayment[size];
    }
  };

  public static final JSONifiable.Creator<LineItemPayment> JSON_CREATOR = new JSONifiable.Creator<LineItemPayment>() {
    @Override
    public LineItemPayment create(JSONObject jsonObject) {
      return new LineItemPayment(jsonObject);
    }
  };
}
