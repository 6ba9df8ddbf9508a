/*
 * Request setting a line item's bin name. createRequest stores the string unchanged, so null or
 * empty names pass through.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetLineItemBinNameRequest extends CoreBaseRequest {

    public String binName;


    public static SetLineItemBinNameRequest createRequest(String binName) {
        SetLineItemBinNameRequest setLineItemBinNameRequest = new SetLineItemBinNameRequest();
        setLineItemBinNameRequest.binName = binName;
        return setLineItemBinNameRequest;
    }

}
