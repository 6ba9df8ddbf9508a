/*
 * Request body for updating a service charge. createInstance builds the request and stores the
 * given charge by reference, without copying it.
 */
package com.calvotro.core.api.servicecharge.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.servicecharge.ServiceCharge;

public class UpdateServiceChargeRequest extends CoreBaseRequest {
  public ServiceCharge serviceCharge;

  public static UpdateServiceChargeRequest createInstance(ServiceCharge serviceCharge) {
    UpdateServiceChargeRequest req = new UpdateServiceChargeRequest();
    req.serviceCharge = serviceCharge;
    return req;
  }
}
