/*
 * Holds, in a final field, the order returned after an order update.
 */
package com.calvotro.common.authorizations.internal.data;

import com.calvotro.sdk.v3.order.Order;

public class OrderUpdatedEvent {
    public final Order order;

    public OrderUpdatedEvent(Order order) {
        this.order = order;
    }
}
