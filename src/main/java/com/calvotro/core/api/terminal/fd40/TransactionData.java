/*
 * Groups card transaction results as plain public fields, including MAC data, the cardholder
 * verification outcome, card application and PAN details, trace and receipt numbers, and terminal
 * configuration. It also names the POS entry mode codes as strings.
 */
package com.calvotro.core.api.terminal.fd40;

public class TransactionData {
  /**
   * The outcome of cardholder verification for the transaction, held in cvmResult.
   */
  public static enum CvmResult {
    NO_CVM_REQUIRED, SIGNATURE, PIN, ONLINE_PIN, SIGNATURE_AND_PIN, CVM_FAILED, DEVICE;
  }

  public String mac;
  /**
   * A boxed Double, so it stays null when no offline spending amount was reported.
   */
  public Double availableOfflineSpendingAmount;
  public CvmResult cvmResult;
  public String macKsn;
  public String gerTransactionType;

  public String iccApplicationIdentifierCard;
  public String iccApplicationLabel;
  public String gerCardPan;
  public String gerExpirationDate;
  public String gerCardSeqNumber;

  // Transaction data
  public String gerCustomerPaymentDOL;
  public String gerMerchantPaymentDOL;
  public String gerTraceNumber;
  public String gerOldTraceNumber;
  public String gerReceiptNumber;
  public String gerReceiptType;

  public String gerTxDate;
  public String gerTxTime;

  public String gerHostResponseAidParBMP53;
  public String gerHostResponsePrintDataBM60;

  // Config params
  public String gerConfigMerchantId;
  public String gerTerminalID;
  public String gerConfigProductLabel;

  /**
   * Each entry mode is a two-character code whose digits repeat the number at the end of its name,
   * e.g. "05" for ICC.
   */
  public static String POS_ENTRY_MODE_MANUAL_CUST_PRESENT_01 = "01";
  public static String POS_ENTRY_MODE_ICC_05 = "05";
  public static String POS_ENTRY_MODE_CONTACTLESS_EMV_07 = "07";
  public static String POS_ENTRY_MODE_MANUAL_CUST_NOT_PRESENT_08 = "08";

  public static String POS_ENTRY_MODE_MSR_EMV_FALLBACK_80 = "80";
  public static String POS_ENTRY_MODE_MSR_90 = "90";
  public static String POS_ENTRY_MODE_CONTACTLESS_MSR_91 = "91";
}
