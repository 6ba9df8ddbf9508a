/*
 * Models a refund as a JSON-backed record that points to its payment and to refunded line items
 * through Reference records rather than holding them. Amounts and times are plain Long values,
 * while taxable-amount rates and the service-charge amount are nested records built by their own
 * JSON_CREATOR factories. All access goes through one GenericClient; validate checks nothing, so a
 * refund without an amount is accepted here, and isNotNullAmount is the way to test for it.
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

import org.json.JSONObject;

import java.util.List;

/**
 * A refund of (part of) a payment, in cents.
 */
public class Refund extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<Refund> genClient = new GenericClient<Refund>(this);

  public Refund() {
    super();
  }

  public Refund(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  /**
   * Only a Reference to the payment is stored; nothing here checks that the referenced payment
   * lists this refund.
   */
  public Reference getPayment() {
    return genClient.extractRecord("payment", Reference.JSON_CREATOR);
  }

  /**
   * The refunded amount as a Long; taxAmount is a separate key and is neither added to nor
   * subtracted from it here.
   */
  public Long getAmount() {
    return genClient.extractOther("amount", Long.class);
  }

  public Long getTaxAmount() {
    return genClient.extractOther("taxAmount", Long.class);
  }

  public List<TaxableAmountRate> getTaxableAmountRates() {
    return genClient.extractListRecord("taxableAmountRates", TaxableAmountRate.JSON_CREATOR);
  }

  public ServiceChargeAmount getServiceChargeAmount() {
    return genClient.extractRecord("serviceChargeAmount", ServiceChargeAmount.JSON_CREATOR);
  }

  public Reference getEmployee() {
    return genClient.extractRecord("employee", Reference.JSON_CREATOR);
  }

  /**
   * Two times are kept side by side, createdTime and clientCreatedTime, and neither is derived
   * from the other.
   */
  public Long getCreatedTime() {
    return genClient.extractOther("createdTime", Long.class);
  }

  public Long getClientCreatedTime() {
    return genClient.extractOther("clientCreatedTime", Long.class);
  }

  /**
   * Line items are a list of Reference records, not full line item objects.
   */
  public List<Reference> getLineItems() {
    return genClient.extractListRecord("lineItems", Reference.JSON_CREATOR);
  }

  public boolean isNotNullAmount() {
    return genClient.isNotNull("amount");
  }

  public boolean isNotNullTaxableAmountRates() {
    return genClient.isNotNull("taxableAmountRates");
  }

  /**
   * Presence check through genClient.has, unlike the isNotNull checks above it.
   */
  public boolean hasServiceChargeAmount() {
    return genClient.has("serviceChargeAmount");
  }

  public Refund setId(String id) {
    return genClient.setOther(id, "id");
  }

  public Refund setPayment(Reference payment) {
    return genClient.setRecord(payment, "payment");
  }

  public Refund setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
  }

  public Refund setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, "taxAmount");
  }

  /**
   * Stored with setArrayRecord, the list form of setRecord for nested records.
   */
  public Refund setTaxableAmountRates(List<TaxableAmountRate> taxableAmountRates) {
    return genClient.setArrayRecord(taxableAmountRates, "taxableAmountRates");
  }

  public Refund setServiceChargeAmount(ServiceChargeAmount serviceChargeAmount) {
    return genClient.setRecord(serviceChargeAmount, "serviceChargeAmount");
  }

  public Refund setEmployee(Reference employee) {
    return genClient.setRecord(employee, "employee");
  }

  public Refund setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, "createdTime");
  }

  public Refund setClientCreatedTime(Long clientCreatedTime) {
    return genClient.setOther(clientCreatedTime, "clientCreatedTime");
  }

  public Refund setLineItems(List<Reference> lineItems) {
    return genClient.setArrayRecord(lineItems, "lineItems");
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
   * Nothing is required, not even the amount.
   */
  @Override
  public void validate() {
  }

  /**
   * JSON wrapper first, then the bundle, then the change-log bundle, matching the parcel's order.
   */
  public static final Parcelable.Creator<Refund> CREATOR = new Parcelable.Creator<Refund>() {
    @Override
    public Refund createFromParcel(Parcel in) {
      Refund instance = new Refund(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Refund[] newArray(int size) {
      return new Refund[size];
    }
  };

  /**
   * The factory Payment.getRefunds passes to extractListRecord.
   */
  public static final JSONifiable.Creator<Refund> JSON_CREATOR = new JSONifiable.Creator<Refund>() {
    @Override
    public Refund create(JSONObject jsonObject) {
      return new Refund(jsonObject);
    }
  };
}
