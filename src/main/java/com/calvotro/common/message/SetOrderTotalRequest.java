/*
 * Request carrying a new order total as a boxed Long. createRequest stores it unchanged, so null
 * passes through rather than becoming zero.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetOrderTotalRequest extends CoreBaseRequest {

    public Long total;

    public static SetOrderTotalRequest createRequest(Long newTotal) {
        SetOrderTotalRequest setTotalRequest = new SetOrderTotalRequest();
        setTotalRequest.total = newTotal;
        return setTotalRequest;
    }
}
