/*
 * Holds the outcome of a payment on top of Payment: whether it ran offline, its state, how much
 * was refunded and refunded taxable amounts, the employee and extra data, plus card and
 * authorization details.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.AVSResult;
import com.calvotro.core.CardType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.taxrates.TaxableAmountRate;

import java.util.List;
import java.util.Map;

public class PaymentRecord extends Payment {
  public static class Card {
    public CardType type;
    public String transactionNo;
    public String referenceId;
    public String cardholderName;
    public String authCode;
    public String token;
    public String applicationIdentifier;
    public String applicationLabel;
    public String cvmResult;
    public AVSResult avsResult;
    public TxType txType;
    /**
     * Both maps start as null, not empty, so readers must check before use.
     */
    public Map<String, String> verificationResponses = null;
    public Map<String, String> extra = null;
    public String entryType;
    public boolean isAuth;
    public String maskedPan;
    public Double availableOfflineSpendingAmount;
    public VaultedCard vaultedCard;
  }

  public boolean offline;
  public State state;
  public Card card;
  /**
   * Starts at zero, so a record with no refunds reads as nothing refunded.
   */
  public long amountRefunded = 0;
  public List<TaxableAmountRate> taxableAmountRefunds;
  public String employeeId;
  public Map<String, String> paymentExtraData;
}
