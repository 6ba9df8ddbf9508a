/*
 * An immutable sort key that pairs a required field name with a direction, where a missing
 * direction becomes ascending. Because the direction is fixed at construction, equality, hash code
 * and string form all see the same two values.
 */
package com.calvotro.core;

import com.calvotro.core.internal.Objects;

import java.util.Arrays;

public class SortField
{
   /**
     * Sort direction for a field; ascending is used when none is given.
     */
   public enum Order
   {
      ASC,
      DESC
   }

   public final String field;

   public final Order order;

   public SortField(String field)
   {
      this(field, null);
   }

   public SortField(String field, Order order)
   {
      if (field == null)
      {
         throw new NullPointerException("field cannot be null");
      }
      this.field = field;
      // A null order is replaced here, so new SortField("name") and new SortField("name",
      // Order.ASC) are equal and hash alike.
      this.order = order == null ? Order.ASC : order;
   }

   @Override
   public int hashCode()
   {
      // Hashes the same two values that equals compares, which keeps equal instances in the same
      // hash bucket.
      return Arrays.hashCode(new Object[] { field, order });
   }

   @Override
   public boolean equals(Object obj)
   {
      boolean result = false;

      if (obj instanceof SortField)
      {
         SortField other = (SortField) obj;
         if (Objects.equal(field, other.field) && Objects.equal(order, other.order))
         {
            result = true;
         }
      }

      return result;
   }

   @Override
   public String toString()
   {
      return Objects.toStringHelper(this).add("field", field).add("order", order).toString();
   }
}
