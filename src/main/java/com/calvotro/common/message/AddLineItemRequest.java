/*
 * Request wrapping one line item. createRequest stores the caller's object itself, so later
 * changes to that object show through.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.LineItem;
import com.calvotro.core.CoreBaseRequest;

public class AddLineItemRequest extends CoreBaseRequest {

    public LineItem lineItem;

    public static AddLineItemRequest createRequest(LineItem lineItem) {
        AddLineItemRequest addLineItemRequest = new AddLineItemRequest();
        addLineItemRequest.lineItem = lineItem;
        return addLineItemRequest;
    }
}
