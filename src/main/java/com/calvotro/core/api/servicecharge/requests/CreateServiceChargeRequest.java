/*
 * Request body for creating a service charge. createInstance builds the request and stores the
 * given charge by reference, without copying it.
 */
package com.calvotro.core.api.servicecharge.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.servicecharge.ServiceCharge;

public class CreateServiceChargeRequest extends CoreBaseRequest {
  public ServiceCharge serviceCharge;

  public static CreateServiceChargeRequest createInstance(ServiceCharge serviceCharge) {
    CreateServiceChargeRequest req = new CreateServiceChargeRequest();
    req.serviceCharge = serviceCharge;
    return req;
  }
}
