/*
 * Holds one order line as JSON in a GenericClient: id and names, price and unit quantity, printed,
 * exchanged and refunded flags, bin name, user data, an item Reference, and lists of discounts,
 * modifications, tax rates and payments. Nested lists are rebuilt through each element type's
 * JSON_CREATOR and written back with setArrayRecord. Beside the JSON the client keeps a Bundle of
 * local values, created lazily by getBundle, and a change log, both of which the Parcel CREATOR
 * restores.
 */
package com.calvotro.sdk.v3.order;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.payments.LineItemPayment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One line of an order. price is in cents (per unit for per-unit items), unitQty in thousandths
 * of a unit.
 */
public class LineItem extends GenericParcelable implements JSONifiable, Validator {

  private GenericClient<LineItem> genClient = new GenericClient<LineItem>(this);

  public LineItem() {
    super();
  }

  public LineItem(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy: the source's JSON text is parsed again. */
  public LineItem(LineItem src) {
    // this() runs first so genClient exists before the copied JSON is set into it.
    this();
    try {
      // Turning the source into text and parsing it again gives the copy its own JSONObject and
      // nested arrays and objects, so a change to either line item does not reach the other. Only
      // the JSON is copied, not the bundle or the change log, and a null src throws
      // NullPointerException here.
      genClient.setJsonObject(new JSONObject(src.getJSONObject().toString()));
    } catch (JSONException e) {
      // JSONException is a checked exception, so it is wrapped in an unchecked
      // IllegalArgumentException and the constructor declares nothing.
      throw new IllegalArgumentException(e);
    }
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public LineItem setId(String id) {
    return genClient.setOther(id, "id");
  }

  public String getName() {
    return genClient.extractOther("name", String.class);
  }

  public LineItem setName(String name) {
    return genClient.setOther(name, "name");
  }

  public String getAlternateName() {
    return genClient.extractOther("alternateName", String.class);
  }

  public LineItem setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, "alternateName");
  }

  public Long getPrice() {
    // In cents; for a per-unit item this is the price of one whole unit, so 250 means 2.50 per
    // unit.
    return genClient.extractOther("price", Long.class);
  }

  public LineItem setPrice(Long price) {
    return genClient.setOther(price, "price");
  }

  public Integer getUnitQty() {
    // In thousandths of a unit, so 1500 means 1.5 units and 1000 means one.
    return genClient.extractOther("unitQty", Integer.class);
  }

  public LineItem setUnitQty(Integer unitQty) {
    return genClient.setOther(unitQty, "unitQty");
  }

  public String getUnitName() {
    return genClient.extractOther("unitName", String.class);
  }

  public LineItem setUnitName(String unitName) {
    return genClient.setOther(unitName, "unitName");
  }

  public String getNote() {
    return genClient.extractOther("note", String.class);
  }

  public LineItem setNote(String note) {
    return genClient.setOther(note, "note");
  }

  public void clearNote() {
    // Uses genClient.clear on the key instead of setOther, and returns void, so unlike setNote it
    // cannot be chained.
    genClient.clear("note");
  }

  public Boolean getPrinted() {
    return genClient.extractOther("printed", Boolean.class);
  }

  public LineItem setPrinted(Boolean printed) {
    return genClient.setOther(printed, "printed");
  }

  public Boolean getExchanged() {
    return genClient.extractOther("exchanged", Boolean.class);
  }

  public LineItem setExchanged(Boolean exchanged) {
    return genClient.setOther(exchanged, "exchanged");
  }

  public Boolean getRefunded() {
    return genClient.extractOther("refunded", Boolean.class);
  }

  public LineItem setRefunded(Boolean refunded) {
    return genClient.setOther(refunded, "refunded");
  }

  public String getBinName() {
    return genClient.extractOther("binName", String.class);
  }

  public LineItem setBinName(String binName) {
    return genClient.setOther(binName, "binName");
  }

  public String getUserData() {
    return genClient.extractOther("userData", String.class);
  }

  public LineItem setUserData(String userData) {
    return genClient.setOther(userData, "userData");
  }

  public Reference getItem() {
    return genClient.extractRecord("item", Reference.JSON_CREATOR);
  }

  public LineItem setItem(Reference item) {
    return genClient.setRecord(item, "item");
  }

  public boolean isNotNullItem() {
    return genClient.isNotNull("item");
  }

  public List<Discount> getDiscounts() {
    // Each element of the "discounts" array is built through Discount.JSON_CREATOR, so every call
    // gives a list of Discount records.
    return genClient.extractListRecord("discounts", Discount.JSON_CREATOR);
  }

  public LineItem setDiscounts(List<Discount> discounts) {
    return genClient.setArrayRecord(discounts, "discounts");
  }

  public boolean isNotNullDiscounts() {
    return genClient.isNotNull("discounts");
  }

  public boolean isNotEmptyDiscounts() {
    // isNotNullDiscounts runs first, so getDiscounts().isEmpty() is reached only when the key
    // holds a value; a present but empty list gives false.
    return isNotNullDiscounts() && !getDiscounts().isEmpty();
  }

  public List<Modification> getModifications() {
    return genClient.extractListRecord("modifications", Modification.JSON_CREATOR);
  }

  public LineItem setModifications(List<Modification> modifications) {
    return genClient.setArrayRecord(modifications, "modifications");
  }

  public boolean isNotNullModifications() {
    return genClient.isNotNull("modifications");
  }

  public boolean isNotEmptyModifications() {
    // Same guard as for discounts: the emptiness check runs only after isNotNullModifications is
    // true.
    return isNotNullModifications() && !getModifications().isEmpty();
  }

  public List<TaxRate> getTaxRates() {
    return genClient.extractListRecord("taxRates", TaxRate.JSON_CREATOR);
  }

  public LineItem setTaxRates(List<TaxRate> taxRates) {
    return genClient.setArrayRecord(taxRates, "taxRates");
  }

  public boolean isNotNullTaxRates() {
    return genClient.isNotNull("taxRates");
  }

  public List<LineItemPayment> getPayments() {
    return genClient.extractListRecord("payments", LineItemPayment.JSON_CREATOR);
  }

  public LineItem setPayments(List<LineItemPayment> payments) {
    return genClient.setArrayRecord(payments, "payments");
  }

  /** Local, unsaved values of this line (such as its split "percent"); created on first use. */
  public Bundle getBundle() {
    // Creates the bundle on first use and stores it in genClient, so later calls return the same
    // Bundle; after parcelling, CREATOR has already set the bundle, so the one read from the
    // Parcel is returned.
    if (genClient.getBundle() == null) {
      genClient.setBundle(new Bundle());
    }
    return genClient.getBundle();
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

  public static final Parcelable.Creator<LineItem> CREATOR = new Parcelable.Creator<LineItem>() {
    @Override
    public LineItem createFromParcel(Parcel in) {
      LineItem instance = new LineItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Parcel reads must match the write order: wrapped JSON, then the bundle that getBundle
      // later returns, then the change log.
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public LineItem[] newArray(int size) {
      return new LineItem[size];
    }
  };

  public static final JSONifiable.Creator<LineItem> JSON_CREATOR = new JSONifiable.Creator<LineItem>() {
    @Override
    public LineItem create(JSONObject jsonObject) {
      return new LineItem(jsonObject);
    }
  };
}
