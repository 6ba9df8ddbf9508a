/*
 * Models a credit as a JSON-backed record whose id and amount are plain values and whose tender,
 * card transaction and currency-conversion details are nested records built by their own
 * JSON_CREATOR factories. All reads and writes go through one GenericClient keyed by field name;
 * setters store nested records with setRecord and scalars with setOther. The parcel and JSON
 * factories at the end rebuild the same client state.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;

import org.json.JSONObject;

/**
 * A credit (money given back without a payment) on an order.
 */
public class Credit extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Credit> genClient = new GenericClient<Credit>(this);

  public Credit() {
    super();
  }

  public Credit(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Tender getTender() {
    return genClient.extractRecord("tender", Tender.JSON_CREATOR);
  }

  /**
   * Returned as a boxed Long, so a caller that unboxes it must first rule out null.
   */
  public Long getAmount() {
    return genClient.extractOther("amount", Long.class);
  }

  /**
   * Built from the stored JSON through CardTransaction.JSON_CREATOR.
   */
  public CardTransaction getCardTransaction() {
    return genClient.extractRecord("cardTransaction", CardTransaction.JSON_CREATOR);
  }

  public DCCInfo getDccInfo() {
    return genClient.extractRecord("dccInfo", DCCInfo.JSON_CREATOR);
  }

  public Credit setId(String id) {
    return genClient.setOther(id, "id");
  }

  public Credit setTender(Tender tender) {
    return genClient.setRecord(tender, "tender");
  }

  public Credit setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
  }

  /**
   * Stored with setRecord, unlike the scalar setters, because the value is itself a JSON-backed
   * record.
   */
  public Credit setCardTransaction(CardTransaction cardTransaction) {
    return genClient.setRecord(cardTransaction, "cardTransaction");
  }

  public Credit setDccInfo(DCCInfo dccInfo) {
    return genClient.setRecord(dccInfo, "dccInfo");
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
   * No field is required; unlike Payment, a credit without an amount gets through validate.
   */
  @Override
  public void validate() {
  }

  /**
   * Same three reads as the other records, in order: JSON wrapper, bundle, change-log bundle.
   */
  public static final Parcelable.Creator<Credit> CREATOR = new Parcelable.Creator<Credit>() {
    @Override
    public Credit createFromParcel(Parcel in) {
      Credit instance = new Credit(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Credit[] newArray(int size) {
      return new Credit[size];
    }
  };

  public static final JSONifiable.Creator<Credit> JSON_CREATOR = new JSONifiable.Creator<Credit>() {
    @Override
    public Credit create(JSONObject jsonObject) {
      return new Credit(jsonObject);
    }
  };
}
