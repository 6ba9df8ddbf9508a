/*
 * A request that wraps one Discount for a create-or-update call, built by a static factory that
 * stores the given discount.
 */
package com.calvotro.core.api.happyhour.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.happyhour.Discount;

public class CreateOrUpdateDiscountRequest extends CoreBaseRequest
{
   public Discount discount;

   public static CreateOrUpdateDiscountRequest createInstance(Discount discount)
   {
      CreateOrUpdateDiscountRequest request = new CreateOrUpdateDiscountRequest();

      request.discount = discount;

      return request;
   }
}
