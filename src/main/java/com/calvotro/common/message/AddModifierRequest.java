/*
 * Request carrying one modification. createRequest stores the given reference directly, and a null
 * argument yields a request with a null field.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.Modification;
import com.calvotro.core.CoreBaseRequest;

public class AddModifierRequest extends CoreBaseRequest {

    public Modification modification;

    public static AddModifierRequest createRequest(Modification modification) {
        AddModifierRequest addModifierRequest = new AddModifierRequest();
        addModifierRequest.modification = modification;
        return addModifierRequest;
    }
}
