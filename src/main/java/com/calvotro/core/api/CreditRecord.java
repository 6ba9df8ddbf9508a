/*
 * A stored credit that adds client data, an employee id and its own card-details class to Credit.
 * newInstance builds a record from a Credit by copying selected fields. typeAndLastFour builds a
 * short display string from the card type and the last four PAN digits, or uses the tender label.
 */
package com.calvotro.core.api;

import com.calvotro.core.CardType;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.TxType;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.Map;

public class CreditRecord extends Credit
{
   public Map<String, String> clientData;
   public String employeeId;

   public static class Card
   {
      public TxType txType;
      public String maskedPan;
      public String last4;
      public String extra;
      public String statusCode;
      public String authCode;
      public String referenceId;
      public CardType type;
      public String entryType;
      public Map<String, String> extraData = null;

   }
   /**
    * This field hides the inherited PaymentCard card, so code typed as CreditRecord sees this Card
    * while code typed as Credit sees the other one.
    */
   public Card card;

   public static class CreditResponse
   {
      public CreditRecord creditRecord;

      public static CreditResponse createInstance(CreditRecord creditRecord)
      {
         CreditResponse creditResponse = new CreditResponse();
         creditResponse.creditRecord = creditRecord;
         return creditResponse;
      }
   }

   /**
    * Copies id, merchant tender, amount, timestamp and DCC info only; taxAmount, taxableAmounts,
    * extra data and tender stay unset on the result.
    */
   public static CreditRecord newInstance(Credit credit)
   {
      CreditRecord cr = new CreditRecord();
      cr.id = credit.id;
      cr.merchantTender = credit.merchantTender;
      cr.amount = credit.amount;
      cr.timestamp = credit.timestamp;
      cr.dccInfo = credit.dccInfo;
      if (credit.card != null)
      {
         cr.card = new CreditRecord.Card();
         // The source card's last4 is stored as maskedPan, so typeAndLastFour later shows it
         // unchanged.
         if (credit.card.last4 != null)
            cr.card.maskedPan = credit.card.last4;
      }
      return cr;
   }

   public CreditRecord()
   {
   }

   /**
    * Unlike the Credit constructors, this one takes no taxable-amount list and does not normalise
    * signs or stamp the time.
    */
   public CreditRecord(String id, MerchantTender merchantTender, long amount, Long taxAmount, Long timestamp)
   {
      this.id = id;
      this.merchantTender = merchantTender;
      this.amount = amount;
      this.timestamp = timestamp;
      this.taxAmount = taxAmount;
   }

   public String typeAndLastFour()
   {
     MerchantTenderWrapper mtw = getMerchantTenderWrapper();
     if (mtw.isSystemCreditCard())
     {
       if (card != null && card.type != null && card.maskedPan != null)
       {
         // For a PAN longer than four characters only its last four are kept, so type VISA with
         // "XXXXXXXX1234" gives "VISA 1234"; a PAN of "34" is used whole.
         return "" + card.type + " " + (card.maskedPan.length() > 4 ? card.maskedPan.substring(card.maskedPan.length() - 4, card.maskedPan.length()) : card.maskedPan);
       }
       // We don't have card type or the PAN, so return the tender label
       return mtw.getLabel();
     }

     return mtw.getLabel();
   }

   public MerchantTenderWrapper getMerchantTenderWrapper()
   {
     // Builds a new wrapper on every call, and typeAndLastFour depends on it for both the card
     // check and the label.
     return new MerchantTenderWrapper(merchantTender);
   }

}
