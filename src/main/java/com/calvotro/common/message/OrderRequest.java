/*
 * Request wrapping a full ServerOrder. createRequest stores the given order reference in the
 * public field unchanged.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.ServerOrder;
import com.calvotro.core.CoreBaseRequest;

public class OrderRequest extends CoreBaseRequest {
    public ServerOrder order;

    public static OrderRequest createRequest(ServerOrder order) {
      OrderRequest request = new OrderRequest();
      request.order = order;
      return request;
    }
}
