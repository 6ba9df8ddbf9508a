/*
 * A credit (refund-style payment) record: an amount, tax figures, tender, optional card and a
 * timestamp. The constructors that receive a taxable-amount list rewrite every entry's
 * taxableAmount as its absolute value, and amount() and taxAmount() likewise return magnitudes.
 * The stored fields therefore may carry a sign, while the accessor methods do not.
 */
package com.calvotro.core.api;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.List;
import java.util.Map;

public class Credit
{
   public String id;
   public long amount;
   public Long timestamp;
   public DCCInfo dccInfo;
   public List<TaxableAmountRate> taxableAmounts;
   public Long taxAmount;
   public Map<String, String> creditExtraData;

   public Tender tender;

   public MerchantTender merchantTender;

   public Tender getTender()
   {
      // An explicit tender wins; otherwise it is derived from the merchant tender's label key, and
      // the result is null when both are null.
      return tender != null ? tender : Tender.getLegacyTender(merchantTender);
   }

   public PaymentCard card;

   public Credit()
   {
   }

   public Credit(String id, long amount, long taxAmount, List<TaxableAmountRate> taxableAmountRates, MerchantTender merchantTender)
   {
      this.id = id;
      this.merchantTender = merchantTender;
      this.amount = amount;
      this.taxAmount = taxAmount;
      this.taxableAmounts = taxableAmountRates;

      // Requires a non-null list whose entries all have a taxableAmount, since the loop
      // dereferences each one.
      absTaxableAmounts();

      // These constructors stamp the creation time in epoch milliseconds, while the six-argument
      // variant with a Long timestamp keeps the caller's value, null included.
      timestamp = System.currentTimeMillis();
   }

   public Credit(String id, long amount, long taxAmount, List<TaxableAmountRate> taxableAmountRates, PaymentCard card, MerchantTender merchantTender)
   {
      this.id = id;
      this.merchantTender = merchantTender;
      this.card = card;
      this.amount = amount;
      this.taxAmount = taxAmount;
      this.taxableAmounts = taxableAmountRates;

      absTaxableAmounts();

      timestamp = System.currentTimeMillis();
   }

   public Credit(String id, MerchantTender merchantTender, long amount, Long taxAmount, List<TaxableAmountRate> taxableAmountRates, Long timestamp)
   {
      this.id = id;
      this.merchantTender = merchantTender;
      this.amount = amount;
      this.taxAmount = taxAmount;
      this.taxableAmounts = taxableAmountRates;

      absTaxableAmounts();

      this.timestamp = timestamp;
   }

   public long amount()
   {
      // Returns the magnitude whatever sign was stored, so an amount of -500 yields 500.
      return Math.abs(amount);
   }

   public long taxAmount()
   {
      // Unboxes taxAmount, so it must have been set; a stored -75 returns 75.
      return Math.abs(taxAmount.longValue());
   }

   private void absTaxableAmounts()
   {
      // Taxable amounts are stored as absolute values

      for (TaxableAmountRate tr : taxableAmounts)
      {
         // For example, an entry holding -1200 is rewritten in place to 1200, changing the
         // caller's list objects as well.
         tr.taxableAmount = Math.abs(tr.taxableAmount.longValue());
      }
   }
}
