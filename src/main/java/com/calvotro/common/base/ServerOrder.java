/*
 * Plain data holder for an order with its identity, timestamps, descriptive text, flags, line
 * items and adjustments, staff, customer and location, and charges, payments, credits and refunds.
 * It has no behavior, and every field is public and starts out null.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.CreditRecord;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.sdk.Currency;

import java.util.List;
import java.util.TimeZone;

public class ServerOrder {
  public String id;
  public Long timestamp;
  public Long clientTimestamp;
  public String title;
  public String state;
  public String note;
  /**
   * The flags are boxed Booleans, so null (unset) is a third state apart from false.
   */
  public Boolean groupLineItems;
  public Boolean testMode;
  public Boolean manualTransaction;
  public List<LineItem> lineItems;
  public Currency currency;
  public String accountId;
  public List<Adjustment> adjustments;
  public String employeeId;
  public String employeeName;
  public String customerId;
  public String locationId;
  public String locationName;
  public String payType;
  public String orderType;
  public ServiceCharge serviceCharge;
  public List<PaymentRecord> payments;
  public List<CreditRecord> credits;
  public List<Refund> refunds;
  public Boolean taxRemoved;
  public Customer customer;
  public TimeZone timezone;
}
