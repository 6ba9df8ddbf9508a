package com.calvotro.common2.orders.v3;

import com.calvotro.sdk.v3.order.Order;

/**
 * Something that holds the current order, such as the order activity its fragments read it from,
 * and the bin new line items go into (null when items are not binned).
 */
public interface OrderSource2 {
  Order getOrder();

  String getBinName();
}
