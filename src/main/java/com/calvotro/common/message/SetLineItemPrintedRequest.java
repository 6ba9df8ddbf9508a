/*
 * Request setting a line item's printed flag. The field is a primitive boolean, so it defaults to
 * false when an instance is built without the factory.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetLineItemPrintedRequest extends CoreBaseRequest {

    public boolean printed;

    public static SetLineItemPrintedRequest createRequest(boolean printed) {
        SetLineItemPrintedRequest setLineItemPrintedRequest = new SetLineItemPrintedRequest();
        setLineItemPrintedRequest.printed = printed;
        return setLineItemPrintedRequest;
    }

}
