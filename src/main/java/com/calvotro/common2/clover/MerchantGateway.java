/*
 * Wraps a merchant gateway JSON object and reads two properties from it. The API name is an empty
 * string when missing, and tip-adjust support is false when missing.
 */
package com.calvotro.common2.clover;

import org.json.JSONObject;

public class MerchantGateway {

  private static final String PROPERTY_SUPPORTS_TIP_ADJUST = "supportsTipAdjust";
  private static final String PROPERTY_GATEWAY_API = "paymentGatewayApi";

  private final JSONObject data;

  public MerchantGateway(JSONObject data) {
    this.data = data;
  }

  public String getPaymentGatewayApi() {
    return data.optString(PROPERTY_GATEWAY_API);
  }

  public boolean isSupportsTipAdjust() {
    return data.optBoolean(PROPERTY_SUPPORTS_TIP_ADJUST, false);
  }

}
