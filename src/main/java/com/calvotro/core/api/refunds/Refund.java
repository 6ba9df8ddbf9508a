/*
 * Refund record with public fields and two filling constructors. The nine-argument form leaves id,
 * transactionNo and lineItemIds null, the twelve-argument form sets them too, and neither sets
 * tipAmount, which starts null. getOverrideTender converts the stored merchant tender to the
 * legacy Tender type on each call.
 */
package com.calvotro.core.api.refunds;

import com.calvotro.core.api.Tender;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.List;

public class Refund {
  public String employeeId;
  public String employeeName;
  public Long amount;
  public Long taxAmount;
  public Long time;
  public String paymentId;
  public MerchantTender overrideMerchantTender;
  public String id;
  public String transactionNo;

  public List<String> lineItemIds;
  public List<TaxableAmountRate> taxableAmounts;
  public ServiceChargeAmount serviceChargeAmount;

  public Long tipAmount;

  /**
   * Delegates to Tender.getLegacyTender every time; nothing is cached, so later changes to
   * overrideMerchantTender are reflected.
   */
  public Tender getOverrideTender() {
    return Tender.getLegacyTender(overrideMerchantTender);
  }

  /**
   * Argument order matters: amount precedes taxAmount and both are Long, so swapping them compiles
   * silently.
   */
  public Refund(String employeeId, String employeeName, Long amount, Long taxAmount, Long time, String paymentId, MerchantTender overrideMerchantTender, List<TaxableAmountRate> taxableAmounts, ServiceChargeAmount serviceChargeAmount) {
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
  }

  /**
   * Same order as the shorter form, with id, transactionNo and lineItemIds inserted after the
   * merchant tender.
   */
  public Refund(String employeeId, String employeeName, Long amount, Long taxAmount, Long time, String paymentId, MerchantTender overrideMerchantTender, String id, String transactionNo, List<String> lineItemIds, List<TaxableAmountRate> taxableAmounts, ServiceChargeAmount serviceChargeAmount) {
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.id = id;
    this.transactionNo = transactionNo;
    this.lineItemIds = lineItemIds;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
  }

  /**
   * Leaves every field null, including both lists.
   */
  public Refund() {
  }
}
