/*
 * Request recording whether marketing is allowed for one order. createRequest copies its
 * marketingPreference argument into marketingAllowed and stores the order id without checks.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SendMarketingAllowedRequest extends CoreBaseRequest {

    public String orderId;
    public boolean marketingAllowed;

    public static SendMarketingAllowedRequest createRequest(String orderId, boolean marketingPreference) {
        SendMarketingAllowedRequest sendMarketingAllowedRequest = new SendMarketingAllowedRequest();
        sendMarketingAllowedRequest.orderId = orderId;
        sendMarketingAllowedRequest.marketingAllowed = marketingPreference;

        return sendMarketingAllowedRequest;
    }
}
