/*
 * Row describing one credit on an order; primitive amounts and ids default to zero, while
 * orderTypeId may be null.
 */
package com.calvotro.core.api.reporting;

import com.calvotro.core.CardType;

public class CreditOrderIdRow {
  public String orderUuid;
  public Long orderTypeId;
  public String creditMerchantTenderLabel;
  public String creditMerchantTenderLabelKey;
  public long creditAmount;
  public long creditTaxAmount;
  public String employeeId;
  public String employeeName;
  public long creditId;
  public CardType cardType;
}
