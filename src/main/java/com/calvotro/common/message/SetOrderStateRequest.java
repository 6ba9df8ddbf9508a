/*
 * Request carrying a new order state string. createRequest stores it as given, without checking it
 * against any set of states.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SetOrderStateRequest extends CoreBaseRequest {

    public String state;

    public static SetOrderStateRequest createRequest(String newState) {
        SetOrderStateRequest setStateRequest = new SetOrderStateRequest();
        setStateRequest.state = newState;
        return setStateRequest;
    }
}
