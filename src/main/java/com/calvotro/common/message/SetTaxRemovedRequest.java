/*
 * Request setting whether tax is removed from an order. The primitive field stays false unless
 * createRequest is passed true.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetTaxRemovedRequest extends CoreBaseRequest {

  public boolean taxRemoved;

  public static SetTaxRemovedRequest createRequest(boolean taxRemoved) {
    SetTaxRemovedRequest setTaxRemovedRequest = new SetTaxRemovedRequest();
    setTaxRemovedRequest.taxRemoved = taxRemoved;
    return setTaxRemovedRequest;
  }
}
