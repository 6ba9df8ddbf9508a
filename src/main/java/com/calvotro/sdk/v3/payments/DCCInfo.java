/*
 * Holds the currency-conversion figures of a payment or credit in a JSON object owned by a
 * GenericClient. Each getter reads one key with the Java type it declares, and each setter writes
 * that key through setOther, so the key string in a getter and in its setter must match. Nothing
 * is computed here: the rate, the foreign amount and the source details are stored and returned as
 * given. CREATOR and JSON_CREATOR rebuild the record from a parcel or from a JSON object.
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
 * Dynamic currency conversion details of a payment or credit.
 */
public class DCCInfo extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<DCCInfo> genClient = new GenericClient<DCCInfo>(this);

  public DCCInfo() {
    super();
  }

  public DCCInfo(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Read as a Double; the foreign amount is not derived from it here, so the two can disagree if
   * they are set separately.
   */
  public Double getExchangeRate() {
    return genClient.extractOther("exchangeRate", Double.class);
  }

  /**
   * Read as a Long and kept apart from exchangeRate and from the parent payment's own amount.
   */
  public Long getForeignAmount() {
    return genClient.extractOther("foreignAmount", Long.class);
  }

  public String getExchangeRateSourceName() {
    return genClient.extractOther("exchangeRateSourceName", String.class);
  }

  /**
   * Returned boxed, so a caller that unboxes it must first rule out null.
   */
  public Boolean getDccApplied() {
    return genClient.extractOther("dccApplied", Boolean.class);
  }

  public Long getInquiryRateId() {
    return genClient.extractOther("inquiryRateId", Long.class);
  }

  public String getForeignCurrencyCode() {
    return genClient.extractOther("foreignCurrencyCode", String.class);
  }

  /**
   * Kept as text, not as a number, so no parsing or rounding happens here; callers must parse it
   * themselves.
   */
  public String getMarginRatePercentage() {
    return genClient.extractOther("marginRatePercentage", String.class);
  }

  /**
   * Also text; this class does no time parsing.
   */
  public String getExchangeRateSourceTimeStamp() {
    return genClient.extractOther("exchangeRateSourceTimeStamp", String.class);
  }

  public DCCInfo setExchangeRate(Double exchangeRate) {
    return genClient.setOther(exchangeRate, "exchangeRate");
  }

  public DCCInfo setForeignAmount(Long foreignAmount) {
    return genClient.setOther(foreignAmount, "foreignAmount");
  }

  public DCCInfo setExchangeRateSourceName(String exchangeRateSourceName) {
    return genClient.setOther(exchangeRateSourceName, "exchangeRateSourceName");
  }

  public DCCInfo setDccApplied(Boolean dccApplied) {
    return genClient.setOther(dccApplied, "dccApplied");
  }

  public DCCInfo setInquiryRateId(Long inquiryRateId) {
    return genClient.setOther(inquiryRateId, "inquiryRateId");
  }

  public DCCInfo setForeignCurrencyCode(String foreignCurrencyCode) {
    return genClient.setOther(foreignCurrencyCode, "foreignCurrencyCode");
  }

  public DCCInfo setMarginRatePercentage(String marginRatePercentage) {
    return genClient.setOther(marginRatePercentage, "marginRatePercentage");
  }

  public DCCInfo setExchangeRateSourceTimeStamp(String exchangeRateSourceTimeStamp) {
    return genClient.setOther(exchangeRateSourceTimeStamp, "exchangeRateSourceTimeStamp");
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
   * Reads the JSON wrapper first, then the bundle with the creator's class loader, then the
   * change-log bundle.
   */
  public static final Parcelable.Creator<DCCInfo> CREATOR = new Parcelable.Creator<DCCInfo>() {
    @Override
    public DCCInfo createFromParcel(Parcel in) {
      DCCInfo instance = new DCCInfo(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public DCCInfo[] newArray(int size) {
      return new DCCInfo[size];
    }
  };

  public static final JSONifiable.Creator<DCCInfo> JSON_CREATOR = new JSONifiable.Creator<DCCInfo>() {
    @Override
    public DCCInfo create(JSONObject jsonObject) {
      return new DCCInfo(jsonObject);
    }
  };
}
