package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.IOException;

/**
 * The merchant's receipt and order-printing settings, stored by the engine as JSON under
 * "receiptProperties". A new instance (all false) is what a merchant without settings gets.
 */
public class ReceiptProperties {
  /** Print an order receipt on the order printers when the order is paid. */
  public boolean printOrderReceiptOnPay;
  /** Offer printing an order receipt by hand (menu and print screens). */
  public boolean printOrderReceiptManually;
  /** Print an order receipt with the customer's receipt. */
  public boolean printOrderReceiptOnCustomerReceipt;
  /** Fire the order's items to their order printers when the order is paid. */
  public boolean fireOrderReceiptOnPay;
  /** Fire the order's items to their order printers when the order is saved. */
  public boolean fireOrderReceiptOnSave;
  /** After firing, open the manual print screen for items that could not be printed. */
  public boolean printManuallyIfItemNotPrinted;
  /** Printing a bill marks its items printed. */
  public boolean markItemsPrintedWhenPrintingBill;
  /** With auto print on, skip the receipt screen after payment. */
  public boolean skipReceiptScreen;

  public boolean shouldPrintOrderReceiptOnPay() {
    return printOrderReceiptOnPay;
  }

  public boolean shouldPrintOrderReceiptManually() {
    return printOrderReceiptManually;
  }

  public boolean shouldPrintOrderReceiptOnCustomerReceipt() {
    return printOrderReceiptOnCustomerReceipt;
  }

  public boolean shouldFireOrderReceiptOnPay() {
    return fireOrderReceiptOnPay;
  }

  public boolean shouldFireOrderReceiptOnSave() {
    return fireOrderReceiptOnSave;
  }

  public boolean isPrintManuallyIfItemNotPrinted() {
    return printManuallyIfItemNotPrinted;
  }

  public boolean isMarkItemsPrintedWhenPrintingBill() {
    return markItemsPrintedWhenPrintingBill;
  }

  public boolean isSkipReceiptScreen() {
    return skipReceiptScreen;
  }

  /** Null if writing fails. */
  public String toJSONString() {
    try {
      return Json.mapper.writeValueAsString(this);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /** Null if jsonString cannot be read. */
  @JsonCreator
  public static ReceiptProperties Create(String jsonString) {
    try {
      return Json.mapper.readValue(jsonString, ReceiptProperties.class);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
}
