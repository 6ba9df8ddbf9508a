/*
 * Aggregated report container with string-keyed maps for tenders, card types, employees and
 * devices, plus counts and amount totals across payments, refunds, credits and offline payments.
 * All maps and lists start empty, while nonRevenueSummary and declinedOfflinePayments start null
 * until assigned.
 */
package com.calvotro.core.api.reporting;

import com.calvotro.core.CardType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZReport {
  /**
   * Values are boxed Long, so looking up a missing key returns null rather than zero.
   */
  public HashMap<String, Long> paymentsByTender = new HashMap<String, Long>();
  public HashMap<String, Long> refundsByTender = new HashMap<String, Long>();
  public HashMap<String, Long> creditsByTender = new HashMap<String, Long>();
  /**
   * Keyed by string, separately from cardTypeReports, which uses the CardType enum.
   */
  public HashMap<String, Long> paymentsByCardType = new HashMap<String, Long>();

  public HashMap<String, ZEmployee> employeeStats = new HashMap<String, ZEmployee>();
  public HashMap<String, ZDeviceCashReport> deviceCashReports = new HashMap<String, ZDeviceCashReport>();

  public ZNonRevenueSummary nonRevenueSummary;

  public long totalAllCards;
  public long numPayments;
  public long numRefunds;
  public long numCredits;
  public long numOfflinePayments;

  public long paymentAmount;
  public long paymentTipAmount;
  public long paymentTaxAmount;
  public long paymentServiceChargeAmount;
  public long paymentNet;

  public long refundAmount;
  public long refundServiceChargeAmount;
  public long refundNet;
  public long refundTaxAmount;

  public long creditTaxAmount;
  public long creditAmount;
  public long net;

  public long offlinePaymentAmount;
  public long offlinePaymentTaxAmount;
  public long offlinePaymentServiceChargeAmount;
  public long offlinePaymentTipAmount;
  public long offlinePaymentNet;

  public long totalCashAdjustments;



  /**
   * EnumMap iterates in CardType declaration order and rejects null keys.
   */
  public final Map<CardType, PaymentOrderIdRow> cardTypeReports = new EnumMap<CardType, PaymentOrderIdRow>(CardType.class);
  public final List<DbCashEvent> cashAdjustments = new ArrayList<DbCashEvent>();

  /**
   * These final fields cannot be replaced, but the objects they point to stay mutable.
   */
  public final PaymentOrderIdRow totalCardType = new PaymentOrderIdRow();
  public final ZEmployee totalEmployees = new ZEmployee();
  public final ZDeviceCashReport totalCashReport = new ZDeviceCashReport();

  public PaymentSummaryReport declinedOfflinePayments;
}
