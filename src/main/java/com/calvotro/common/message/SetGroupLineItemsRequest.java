/*
 * Request setting whether an order's line items are grouped. The field is primitive, so a bare
 * instance reads false and never null.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetGroupLineItemsRequest extends CoreBaseRequest {

    public boolean groupLineItems;
    
    public static SetGroupLineItemsRequest createRequest(boolean groupLineItems) {
        SetGroupLineItemsRequest setGroupLineItemsRequest = new SetGroupLineItemsRequest();
        setGroupLineItemsRequest.groupLineItems = groupLineItems;
        return setGroupLineItemsRequest;
    }
}
