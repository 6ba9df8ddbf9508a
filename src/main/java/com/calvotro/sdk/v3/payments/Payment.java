/*
 * Represents one payment on an order as a JSON object held by a GenericClient: scalar amounts,
 * times and flags are read through extractOther, the result through extractEnum, and nested
 * records and lists are built by each nested type's JSON_CREATOR. Order and employee are kept as
 * Reference records, not as full objects. Presence checks let callers ask about a key through the
 * client without building the nested value. validate checks the amount alone, and the parcel and
 * JSON factories rebuild the same client.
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

import java.util.List;

/**
 * A payment made on an order: amounts in cents, its tender, card transaction, refunds and tax shares.
 */
public class Payment extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Shared by every accessor, the validator and the parcel creator; the superclass reaches it
   * through getGenericClient.
   */
  private GenericClient<Payment> genClient = new GenericClient<Payment>(this);

  public Payment() {
    super();
  }

  public Payment(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  public String getId() {
    return genClient.extractOther("id", String.class);
  }

  /**
   * Returns the order as a Reference record built by Reference.JSON_CREATOR, not as a full order
   * type.
   */
  public Reference getOrder() {
    return genClient.extractRecord("order", Reference.JSON_CREATOR);
  }

  public Tender getTender() {
    return genClient.extractRecord("tender", Tender.JSON_CREATOR);
  }

  /**
   * Amount, tip, tax, cashback and cash tendered are separate keys and no getter adds them, so any
   * total is the caller's job, for example an amount of 1000 plus a tip of 150 giving 1150.
   */
  public Long getAmount() {
    return genClient.extractOther("amount", Long.class);
  }

  public Long getTipAmount() {
    return genClient.extractOther("tipAmount", Long.class);
  }

  public Long getTaxAmount() {
    return genClient.extractOther("taxAmount", Long.class);
  }

  public Long getCashbackAmount() {
    return genClient.extractOther("cashbackAmount", Long.class);
  }

  public Long getCashTendered() {
    return genClient.extractOther("cashTendered", Long.class);
  }

  public String getExternalPaymentId() {
    return genClient.extractOther("externalPaymentId", String.class);
  }

  public Reference getEmployee() {
    return genClient.extractRecord("employee", Reference.JSON_CREATOR);
  }

  /**
   * Kept as a raw Long; this class does not turn it into a date.
   */
  public Long getCreatedTime() {
    return genClient.extractOther("createdTime", Long.class);
  }

  public Boolean getOffline() {
    return genClient.extractOther("offline", Boolean.class);
  }

  public Result getResult() {
    return genClient.extractEnum("result", Result.class);
  }

  public CardTransaction getCardTransaction() {
    return genClient.extractRecord("cardTransaction", CardTransaction.JSON_CREATOR);
  }

  public ServiceChargeAmount getServiceCharge() {
    return genClient.extractRecord("serviceCharge", ServiceChargeAmount.JSON_CREATOR);
  }

  /**
   * Each element is built from the stored JSON array through PaymentTaxRate.JSON_CREATOR.
   */
  public List<PaymentTaxRate> getTaxRates() {
    return genClient.extractListRecord("taxRates", PaymentTaxRate.JSON_CREATOR);
  }

  /**
   * Refunds are read from this payment's JSON; each Refund also carries its own payment reference,
   * which is not checked against this payment.
   */
  public List<Refund> getRefunds() {
    return genClient.extractListRecord("refunds", Refund.JSON_CREATOR);
  }

  public List<LineItemPayment> getLineItemPayments() {
    return genClient.extractListRecord("lineItemPayments", LineItemPayment.JSON_CREATOR);
  }

  public DCCInfo getDccInfo() {
    return genClient.extractRecord("dccInfo", DCCInfo.JSON_CREATOR);
  }

  public CashAdvanceExtra getCashAdvanceExtra() {
    return genClient.extractRecord("cashAdvanceExtra", CashAdvanceExtra.JSON_CREATOR);
  }

  public boolean isNotNullTipAmount() {
    return genClient.isNotNull("tipAmount");
  }

  public boolean isNotNullTaxAmount() {
    return genClient.isNotNull("taxAmount");
  }

  public boolean isNotNullCardTransaction() {
    return genClient.isNotNull("cardTransaction");
  }

  /**
   * Uses genClient.has rather than isNotNull, unlike the other presence checks in this class.
   */
  public boolean hasServiceCharge() {
    return genClient.has("serviceCharge");
  }

  public boolean isNotNullRefunds() {
    return genClient.isNotNull("refunds");
  }

  public Payment setId(String id) {
    return genClient.setOther(id, "id");
  }

  public Payment setOrder(Reference order) {
    return genClient.setRecord(order, "order");
  }

  public Payment setTender(Tender tender) {
    return genClient.setRecord(tender, "tender");
  }

  public Payment setAmount(Long amount) {
    return genClient.setOther(amount, "amount");
  }

  public Payment setTipAmount(Long tipAmount) {
    return genClient.setOther(tipAmount, "tipAmount");
  }

  public Payment setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, "taxAmount");
  }

  public Payment setCashbackAmount(Long cashbackAmount) {
    return genClient.setOther(cashbackAmount, "cashbackAmount");
  }

  public Payment setCashTendered(Long cashTendered) {
    return genClient.setOther(cashTendered, "cashTendered");
  }

  public Payment setExternalPaymentId(String externalPaymentId) {
    return genClient.setOther(externalPaymentId, "externalPaymentId");
  }

  public Payment setEmployee(Reference employee) {
    return genClient.setRecord(employee, "employee");
  }

  public Payment setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, "createdTime");
  }

  public Payment setOffline(Boolean offline) {
    return genClient.setOther(offline, "offline");
  }

  public Payment setResult(Result result) {
    return genClient.setOther(result, "result");
  }

  public Payment setCardTransaction(CardTransaction cardTransaction) {
    return genClient.setRecord(cardTransaction, "cardTransaction");
  }

  public Payment setServiceCharge(ServiceChargeAmount serviceCharge) {
    return genClient.setRecord(serviceCharge, "serviceCharge");
  }

  /**
   * List setters use setArrayRecord, the list form of setRecord.
   */
  public Payment setTaxRates(List<PaymentTaxRate> taxRates) {
    return genClient.setArrayRecord(taxRates, "taxRates");
  }

  public Payment setRefunds(List<Refund> refunds) {
    return genClient.setArrayRecord(refunds, "refunds");
  }

  public Payment setLineItemPayments(List<LineItemPayment> lineItemPayments) {
    return genClient.setArrayRecord(lineItemPayments, "lineItemPayments");
  }

  public Payment setDccInfo(DCCInfo dccInfo) {
    return genClient.setRecord(dccInfo, "dccInfo");
  }

  public Payment setCashAdvanceExtra(CashAdvanceExtra cashAdvanceExtra) {
    return genClient.setRecord(cashAdvanceExtra, "cashAdvanceExtra");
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
   * The amount is handed to genClient.validateNull under the name amount; no other field, such as
   * tender or order, is checked.
   */
  @Override
  public void validate() {
    genClient.validateNull(getAmount(), "amount");
  }

  /**
   * Parcel reads run in a fixed order: JSON wrapper, bundle with the creator's class loader, then
   * change-log bundle.
   */
  public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
    @Override
    public Payment createFromParcel(Parcel in) {
      Payment instance = new Payment(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      instance.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      instance.genClient.setChangeLog(in.readBundle());
      return instance;
    }

    @Override
    public Payment[] newArray(int size) {
      return new Payment[size];
    }
  };

  /**
   * Wraps an already parsed JSON object in a Payment.
   */
  public static final JSONifiable.Creator<Payment> JSON_CREATOR = new JSONifiable.Creator<Payment>() {
    @Override
    public Payment create(JSONObject jsonObject) {
      return new Payment(jsonObject);
    }
  };
}
