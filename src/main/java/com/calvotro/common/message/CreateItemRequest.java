package com.calvotro.common.message;

import com.calvotro.common.base.ClientItem;
import com.calvotro.core.CoreBaseRequest;

public class CreateItemRequest extends CoreBaseRequest {
  public ClientItem item;
  
  /**
   * Create a new instance of a CreateItemRequest
   * 
   * @return a new CreateItemRequest object
   */
  public static CreateItemRequest newInstance(ClientItem item) {
    // The item is kept by reference, so later changes to it show up in the request.
    CreateItemRequest request = new CreateItemRequest();
    request.item = item;
    return request;
  }
}
