/*
 * Wraps a Refund and reads and writes its fields directly, so every setter changes the wrapped
 * object that getRefund returns. The payment tender is kept on the wrapper itself, not on the
 * Refund, and is handed out as a new MerchantTenderWrapper on each call. getTypeAndLastFour
 * combines that tender with an optional payment record to choose a display label.
 */
package com.calvotro.common.base;

import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.Employee;

import java.util.Date;
import java.util.List;

public class RefundWrapper {
  private Refund mRefund;
  private MerchantTender mPaymentTender;

  public RefundWrapper(Refund refund) {
    mRefund = refund;
  }

  public Refund getRefund() {
    return mRefund;
  }

  /**
   * A null employee is ignored, so any existing employee id and name are kept.
   */
  public void setEmployee(final Employee employee) {
    if (employee != null) {
      this.mRefund.employeeId = employee.getId();
      this.mRefund.employeeName = employee.getName();
    }
  }

  public void setAmount(final Long amount) {
    this.mRefund.amount = amount;
  }

  public Long getAmount() {
    return this.mRefund.amount;
  }

  public void setTaxAmount(final Long taxAmount) {
    this.mRefund.taxAmount = taxAmount;
  }

  public void setTaxableAmounts(List<TaxableAmountRate> taxableAmounts) {
    this.mRefund.taxableAmounts = taxableAmounts;
  }

  public List<TaxableAmountRate> getTaxableAmounts() {
    return this.mRefund.taxableAmounts;
  }

  public void setPaymentId(final String paymentId) {
    this.mRefund.paymentId = paymentId;
  }

  public String getPaymentId() {
    return this.mRefund.paymentId;
  }

  public void setOverrideMerchantTender(MerchantTender merchantTender) {
    this.mRefund.overrideMerchantTender = merchantTender;
  }

  public MerchantTenderWrapper getOverrideMerchantTender() {
    // Always returns a new wrapper, even when no override tender is set.
    return new MerchantTenderWrapper(this.mRefund.overrideMerchantTender);
  }

  public void setLineItemIds(final List<String> lineItemIds) {
    this.mRefund.lineItemIds = lineItemIds;
  }

  public List<String> getLineItemIds() {
    return this.mRefund.lineItemIds;
  }

  /**
   * Treats the stored time as epoch milliseconds; a null time throws when unboxed.
   */
  public Date getTime() {
    return new Date(this.mRefund.time);
  }

  public void setTime(Long time) {
    this.mRefund.time = time;
  }

  /**
   * Stores the unwrapped tender, so the argument must be non-null.
   */
  public void setPaymentTender(final MerchantTenderWrapper tender) {
    mPaymentTender = tender.getMerchantTender();
  }

  public MerchantTenderWrapper getPaymentTender() {
    return (mPaymentTender != null ? new MerchantTenderWrapper(mPaymentTender) : null);
  }

    /**
     * If the merchant tender has a card brand (and isn't a custom tender), return the card brand. If we don't
     * have anything to show about the payment, show Unknown.
     * 
     * @param paymentRecord
     *            the wrapper about the payment information -- can be null.
     * @return the card brand or tender name or Uknown
     */
  public String getTypeAndLastFour(PaymentRecordWrapper paymentRecord) {
    String result = null;
    MerchantTenderWrapper tenderWrapper = getPaymentTender();
    if (tenderWrapper == null) {
      result = "Unknown";
    } else if (tenderWrapper.isSystemCreditCard() && paymentRecord != null && paymentRecord.getTypeAndLastFour() != null) {
      result = paymentRecord.getTypeAndLastFour();
    } else {
      result = tenderWrapper.getLabel();
    }
    return result;
  }
}
