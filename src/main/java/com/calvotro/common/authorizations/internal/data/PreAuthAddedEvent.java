/*
 * Holds, in a final field, the order returned after adding a pre-auth.
 */
package com.calvotro.common.authorizations.internal.data;

import com.calvotro.sdk.v3.order.Order;

public class PreAuthAddedEvent {
    public final Order order;

    public PreAuthAddedEvent(Order order) {
        this.order = order;
    }
}
