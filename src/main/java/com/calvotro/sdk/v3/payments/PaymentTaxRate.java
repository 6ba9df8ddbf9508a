/*
 * Carries one tax rate applied to a payment: its id, name, rate, the taxable amount it applied to,
 * the tax it produced and whether it is a VAT rate. Values are stored and returned as given in a
 * JSON object held by a GenericClient; no tax is computed from the rate and taxable amount here.
 * Payment reads a list of these through JSON_CREATOR.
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
 * A tax rate and the taxable and tax amounts a payment carries for it.
 */
public class PaymentTaxRate extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<PaymentTaxRate> genClient = new GenericClient<PaymentTaxRate>(this);

  public PaymentTaxRate() {
    super();
  }

  public PaymentTaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  /**
   * A whole Long with no scale applied here; any turning of it into a fraction is left to the
   * caller.
   */
  public Long getRate() {
    return genClient.extractOther("rate", Long.class);
  }

  public Long getTaxableAmount() {
    return genClient.extractOther("taxableAmount", Long.class);
  }

  /**
   * Read as stored and not recalculated from rate and taxableAmount, so setting one does not
   * update the other.
   */
  public Long getTaxAmount() {
    return genClient.extractOther("taxAmount", Long.class);
  }

  /**
   * Named after the isVat key and returned boxed, so rule out null before unboxing.
   */
  public Boolean getIsVat() {
    return genClient.extractOther("isVat", Boolean.class);
  }

  /**
   * Asks the client about the taxAmount key without reading it; a matching check exists for isVat
   * but not for the other fields.
   */
  public boolean isNotNullTaxAmount() {
    return genClient.isNotNull("taxAmount");
  }

  public boolean isNotNullIsVat() {
    return genClient.isNotNull("isVat");
  }

  public PaymentTaxRate setId(String id) {
    return genClient.setOther(id, "id");
  }

  public PaymentTaxRate setName(String name) {
    return genClient.setOther(name, "name");
  }

  public PaymentTaxRate setRate(Long rate) {
    return genClient.setOther(rate, "rate");
  }

  public PaymentTaxRate setTaxableAmount(Long taxableAmount) {
    return genClient.setOther(taxableAmount, "taxableAmount");
  }

  public PaymentTaxRate setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, "taxAmount");
  }

  public PaymentTaxRate setIsVat(Boolean isVat) {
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
   * No checks.
   */
  @Override
  public void validate() {
  }

  /**
   * Reads the JSON wrapper, the bundle and the change-log bundle, in that order.
   */
  public static final Parcelable.Creator<PaymentTaxRate> CREATOR = new Parcelable.Creator<PaymentTaxRate>() {
    @Override
    public PaymentTaxRate createFromParcel(Parcel in) {
      PaymentTaxRate instance = new PaymentTaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public PaymentTaxRate[] newArray(int size) {
      return new PaymentTaxRate[size];
    }
  };

  public static final JSONifiable.Creator<PaymentTaxRate> JSON_CREATOR = new JSONifiable.Creator<PaymentTaxRate>() {
    @Override
    public PaymentTaxRate create(JSONObject jsonObject) {
      return new PaymentTaxRate(jsonObject);
    }
  };
}
