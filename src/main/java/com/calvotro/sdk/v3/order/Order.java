/*
 * Keeps an order as one JSON object inside a GenericClient. Each getter reads one key from it.
 * Each setter writes its key and then marks that key in a change-log Bundle that the GenericClient
 * also holds. The JSON constructor, the copy constructor and JSON_CREATOR all start with no change
 * log. CREATOR rebuilds an order from a Parcel by reading the JSON, a second Bundle and then the
 * change log, in that order. OrderCalc reads the line items, discounts, service charge, tax flags
 * and payments kept here.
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
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An order: its line items, discounts, service charge, payments, refunds and credits. Amounts are
 * Long cents.
 */
public class Order extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Every accessor below, and both creators, read and write the order's JSON only through this
   * client, which is given this order when it is built.
   */
  private GenericClient<Order> genClient = new GenericClient<Order>(this);

  public Order() {
    super();
  }

  /**
   * The change log stays null here, so containsChanges is false until a setter runs on this
   * instance.
   */
  public Order(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy: the source's JSON text is parsed again. */
  public Order(Order src) {
    this();
    try {
      // The change log is not carried over, so a copy of a changed order reports no changes. A
      // parse failure comes out as an unchecked IllegalArgumentException instead of JSONException.
      genClient.setJsonObject(new JSONObject(src.getJSONObject().toString()));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The keys set locally since this order was read; travels with the order in a Parcel. */
  private Bundle changeLog;

  /**
   * Every setter ends by returning this call, which is what makes the setters chain. Only the key
   * is recorded; the new value itself lives in the JSON.
   */
  private Order logChange(String key) {
    if (changeLog == null) {
      changeLog = new Bundle();
      // The Bundle is made on the first change and handed to genClient straight away, so this
      // field and genClient always point at the same log, and later keys go into that one Bundle.
      genClient.setChangeLog(changeLog);
    }
    // A key that is set twice is still one entry, so the log shows which fields changed, not how
    // often. For example, setNote(null) still logs "note", because logChange runs whatever the
    // value is.
    changeLog.putBoolean(key, true);
    return this;
  }

  /** True once a setter has run on this order (not on a copy or an order read from JSON). */
  public boolean containsChanges() {
    // A Bundle restored by CREATOR can be present and still hold no keys, which is why emptiness
    // is checked as well as null.
    return changeLog != null && !changeLog.isEmpty();
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  public Order setId(String id) {
    genClient.setOther(id, "id");
    return logChange("id");
  }

  public String getCurrency() {
    return genClient.extractOther("currency", String.class);
  }

  public Order setCurrency(String currency) {
    genClient.setOther(currency, "currency");
    return logChange("currency");
  }

  public Reference getEmployee() {
    // Nested objects are rebuilt from their JSON by the type's JSON_CREATOR, and the list getters
    // below use the element type's JSON_CREATOR in the same way.
    return genClient.extractRecord("employee", Reference.JSON_CREATOR);
  }

  public Order setEmployee(Reference employee) {
    genClient.setRecord(employee, "employee");
    return logChange("employee");
  }

  public Long getTotal() {
    return genClient.extractOther("total", Long.class);
  }

  public Order setTotal(Long total) {
    genClient.setOther(total, "total");
    return logChange("total");
  }

  public String getTitle() {
    return genClient.extractOther("title", String.class);
  }

  public Order setTitle(String title) {
    genClient.setOther(title, "title");
    return logChange("title");
  }

  public String getNote() {
    return genClient.extractOther("note", String.class);
  }

  public Order setNote(String note) {
    genClient.setOther(note, "note");
    return logChange("note");
  }

  public boolean hasNote() {
    return genClient.has("note");
  }

  public OrderType getOrderType() {
    return genClient.extractRecord("orderType", OrderType.JSON_CREATOR);
  }

  public Order setOrderType(OrderType orderType) {
    genClient.setRecord(orderType, "orderType");
    return logChange("orderType");
  }

  public List<Customer> getCustomers() {
    return genClient.extractListRecord("customers", Customer.JSON_CREATOR);
  }

  public Order setCustomers(List<Customer> customers) {
    genClient.setArrayRecord(customers, "customers");
    return logChange("customers");
  }

  public boolean isNotNullCustomers() {
    return genClient.isNotNull("customers");
  }

  public Boolean getTaxRemoved() {
    return genClient.extractOther("taxRemoved", Boolean.class);
  }

  public Order setTaxRemoved(Boolean taxRemoved) {
    genClient.setOther(taxRemoved, "taxRemoved");
    return logChange("taxRemoved");
  }

  public boolean isNotNullTaxRemoved() {
    return genClient.isNotNull("taxRemoved");
  }

  public Boolean getIsVat() {
    return genClient.extractOther("isVat", Boolean.class);
  }

  public Order setIsVat(Boolean isVat) {
    genClient.setOther(isVat, "isVat");
    return logChange("isVat");
  }

  public boolean isNotNullIsVat() {
    return genClient.isNotNull("isVat");
  }

  public Boolean getManualTransaction() {
    return genClient.extractOther("manualTransaction", Boolean.class);
  }

  public Order setManualTransaction(Boolean manualTransaction) {
    genClient.setOther(manualTransaction, "manualTransaction");
    return logChange("manualTransaction");
  }

  public boolean isNotNullManualTransaction() {
    return genClient.isNotNull("manualTransaction");
  }

  public PayType getPayType() {
    return genClient.extractEnum("payType", PayType.class);
  }

  public Order setPayType(PayType payType) {
    // PayType is read back with extractEnum but written with setOther, like any plain value.
    genClient.setOther(payType, "payType");
    return logChange("payType");
  }

  public ServiceCharge getServiceCharge() {
    return genClient.extractRecord("serviceCharge", ServiceCharge.JSON_CREATOR);
  }

  public Order setServiceCharge(ServiceCharge serviceCharge) {
    genClient.setRecord(serviceCharge, "serviceCharge");
    return logChange("serviceCharge");
  }

  public boolean isNotNullServiceCharge() {
    return genClient.isNotNull("serviceCharge");
  }

  public List<Discount> getDiscounts() {
    return genClient.extractListRecord("discounts", Discount.JSON_CREATOR);
  }

  public Order setDiscounts(List<Discount> discounts) {
    genClient.setArrayRecord(discounts, "discounts");
    return logChange("discounts");
  }

  public boolean hasDiscounts() {
    return genClient.has("discounts");
  }

  public boolean isNotNullDiscounts() {
    return genClient.isNotNull("discounts");
  }

  public boolean isNotEmptyDiscounts() {
    // The && means getDiscounts is never called when the key is absent or null, so that case gives
    // false instead of reading the list.
    return isNotNullDiscounts() && !getDiscounts().isEmpty();
  }

  public List<LineItem> getLineItems() {
    return genClient.extractListRecord("lineItems", LineItem.JSON_CREATOR);
  }

  public Order setLineItems(List<LineItem> lineItems) {
    genClient.setArrayRecord(lineItems, "lineItems");
    return logChange("lineItems");
  }

  public boolean isNotNullLineItems() {
    return genClient.isNotNull("lineItems");
  }

  public boolean isNotEmptyLineItems() {
    return isNotNullLineItems() && !getLineItems().isEmpty();
  }

  public List<Payment> getPayments() {
    return genClient.extractListRecord("payments", Payment.JSON_CREATOR);
  }

  public Order setPayments(List<Payment> payments) {
    genClient.setArrayRecord(payments, "payments");
    return logChange("payments");
  }

  public boolean isNotNullPayments() {
    return genClient.isNotNull("payments");
  }

  public boolean isNotEmptyPayments() {
    return isNotNullPayments() && !getPayments().isEmpty();
  }

  public List<Refund> getRefunds() {
    return genClient.extractListRecord("refunds", Refund.JSON_CREATOR);
  }

  public Order setRefunds(List<Refund> refunds) {
    genClient.setArrayRecord(refunds, "refunds");
    return logChange("refunds");
  }

  public boolean isNotNullRefunds() {
    return genClient.isNotNull("refunds");
  }

  public boolean isNotEmptyRefunds() {
    return isNotNullRefunds() && !getRefunds().isEmpty();
  }

  public List<Credit> getCredits() {
    return genClient.extractListRecord("credits", Credit.JSON_CREATOR);
  }

  public Order setCredits(List<Credit> credits) {
    genClient.setArrayRecord(credits, "credits");
    return logChange("credits");
  }

  public boolean isNotNullCredits() {
    return genClient.isNotNull("credits");
  }

  public boolean isNotEmptyCredits() {
    return isNotNullCredits() && !getCredits().isEmpty();
  }

  public List<Payment> getPreAuths() {
    return genClient.extractListRecord("preAuths", Payment.JSON_CREATOR);
  }

  public Order setPreAuths(List<Payment> preAuths) {
    genClient.setArrayRecord(preAuths, "preAuths");
    return logChange("preAuths");
  }

  public boolean isNotEmptyPreAuths() {
    // preAuths has no isNotNull method of its own, so the key check goes straight to genClient.
    return genClient.isNotNull("preAuths") && !getPreAuths().isEmpty();
  }

  /**
   * authorizations has no getter or setter in this class. The list is read with Object elements
   * only to find out whether it has any entries.
   */
  public boolean isNotEmptyAuthorizations() {
    return genClient.isNotNull("authorizations")
        && !genClient.extractListOther("authorizations", Object.class).isEmpty();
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

  public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
    @Override
    public Order createFromParcel(Parcel in) {
      // The reads must follow the layout the parcel was written in: first the wrapped JSON, then a
      // Bundle read with this class's loader, then the change log. Swapping any two would hand one
      // part's bytes to the wrong reader.
      Order instance = new Order(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The log is stored in the field as well as in genClient, so containsChanges sees changes
      // made before parceling and later setters add to the same Bundle. If this read gives null,
      // logChange makes a fresh Bundle on the next set.
      instance.changeLog = in.readBundle();
      instance.genClient.setChangeLog(instance.changeLog);
      return instance;
    }

    @Override
    public Order[] newArray(int size) {
      return new Order[size];
    }
  };

  /**
   * extractRecord and extractListRecord use this to build an Order from JSON, just as getOrderType
   * uses OrderType.JSON_CREATOR. Like the JSON constructor, it starts with no change log.
   */
  public static final JSONifiable.Creator<Order> JSON_CREATOR = new JSONifiable.Creator<Order>() {
    @Override
    public Order create(JSONObject jsonObject) {
      return new Order(jsonObject);
    }
  };
}
