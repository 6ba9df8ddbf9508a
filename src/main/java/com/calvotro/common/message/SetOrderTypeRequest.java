/*
 * Request carrying an order type uuid. createRequest stores the string unchanged, without checking
 * its format or whether it is null.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetOrderTypeRequest extends CoreBaseRequest {

  public String typeUuid;

  public static SetOrderTypeRequest createRequest(String typeUuid) {
    SetOrderTypeRequest setOrderTypeRequest = new SetOrderTypeRequest();
    setOrderTypeRequest.typeUuid = typeUuid;
    return setOrderTypeRequest;
  }
}
