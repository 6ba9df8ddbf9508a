/*
 * Describes one tax rate and the taxable and tax amounts tied to it, all stored as keys of a JSON
 * object that a GenericClient owns. Each getter asks the client for one key as the stated type,
 * and each setter writes one key. No field of this class holds data apart from the client. The
 * object is made from JSON by the constructor or JSON_CREATOR, or from a parcel by CREATOR.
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
 * A tax rate with the taxable and tax amounts a refund returns for it.
 */
public class TaxableAmountRate extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Bound to this instance at construction; getJSONObject and getGenericClient hand out this same
   * client's data.
   */
  private GenericClient<TaxableAmountRate> genClient = new GenericClient<TaxableAmountRate>(this);

  public TaxableAmountRate() {
    super();
  }

  public TaxableAmountRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public Long getRate() {
    return genClient.extractOther("rate", Long.class);
  }

  public Long getTaxableAmount() {
    return genClient.extractOther("taxableAmount", Long.class);
  }

  public Long getTaxAmount() {
    return genClient.extractOther("taxAmount", Long.class);
  }

  public Boolean getIsVat() {
    return genClient.extractOther("isVat", Boolean.class);
  }

  public TaxableAmountRate setId(String id) {
    return genClient.setOther(id, "id");
  }

  public TaxableAmountRate setName(String name) {
    return genClient.setOther(name, "name");
  }

  public TaxableAmountRate setRate(Long rate) {
    return genClient.setOther(rate, "rate");
  }

  public TaxableAmountRate setTaxableAmount(Long taxableAmount) {
    return genClient.setOther(taxableAmount, "taxableAmount");
  }

  public TaxableAmountRate setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, "taxAmount");
  }

  public TaxableAmountRate setIsVat(Boolean isVat) {
    return genClient.setOther(isVat, "isVat");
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
   * No rules are checked, so a rate with any mix of missing keys passes validation without an
   * exception.
   */
  @Override
  public void validate() {
  }

  public static final Parcelable.Creator<TaxableAmountRate> CREATOR = new Parcelable.Creator<TaxableAmountRate>() {
    @Override
    public TaxableAmountRate createFromParcel(Parcel in) {
      TaxableAmountRate instance = new TaxableAmountRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with this creator class's loader so that Parcelable values inside it
      // can be resolved. It has to follow the JSON wrapper in the parcel.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change-log bundle is read last and without a class loader.
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public TaxableAmountRate[] newArray(int size) {
      return new TaxableAmountRate[size];
    }
  };

  public static final JSONifiable.Creator<TaxableAmountRate> JSON_CREATOR = new JSONifiable.Creator<TaxableAmountRate>() {
    @Override
    public TaxableAmountRate create(JSONObject jsonObject) {
      return new TaxableAmountRate(jsonObject);
    }
  };
}
