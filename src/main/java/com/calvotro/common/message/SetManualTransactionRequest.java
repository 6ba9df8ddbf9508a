/*
 * Request toggling an order's manual-transaction flag. Unlike the boxed
 * ServerOrder.manualTransaction, the field here is primitive and so is never null.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetManualTransactionRequest extends CoreBaseRequest {

  public boolean manualTransaction;

  public static SetManualTransactionRequest createRequest(boolean manualTransaction) {
    SetManualTransactionRequest setManualTransactionRequest = new SetManualTransactionRequest();
    setManualTransactionRequest.manualTransaction = manualTransaction;
    return setManualTransactionRequest;
  }
}
