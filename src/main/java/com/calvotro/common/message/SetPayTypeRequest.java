/*
 * Request carrying a pay type as the name string of its enum constant.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.PayType;
import com.calvotro.core.CoreBaseRequest;

public class SetPayTypeRequest extends CoreBaseRequest {

  public String payType;

  public static SetPayTypeRequest createRequest(PayType payType) {
    SetPayTypeRequest setPayTypeRequest = new SetPayTypeRequest();
    // Stores the enum constant's name, so a null payType throws a NullPointerException here.
    setPayTypeRequest.payType = payType.name();
    return setPayTypeRequest;
  }
}
