/*
 * Request toggling test mode on an order. createRequest sets the primitive flag, which otherwise
 * defaults to false on a bare instance.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetTestModeRequest extends CoreBaseRequest {

  public boolean testMode;

  public static SetTestModeRequest createRequest(boolean testMode) {
    SetTestModeRequest setTestModeRequest = new SetTestModeRequest();
    setTestModeRequest.testMode = testMode;
    return setTestModeRequest;
  }
}
