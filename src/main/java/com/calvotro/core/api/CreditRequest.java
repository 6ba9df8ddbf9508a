/*
 * A request carrying an order id and the credit to apply to that order, built through one static
 * factory.
 */
package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

public class CreditRequest extends CoreBaseRequest
{
   public String orderId;
   public Credit credit;

   public static CreditRequest createRequest(String orderId, Credit credit)
   {
      CreditRequest cr = new CreditRequest();
      cr.orderId = orderId;
      cr.credit = credit;
      return cr;
   }

}
