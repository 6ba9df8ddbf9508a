/*
 * Request carrying a single adjustment. createRequest stores the caller's reference directly, so a
 * null argument yields a request with a null field.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.Adjustment;
import com.calvotro.core.CoreBaseRequest;

public class AddAdjustmentRequest extends CoreBaseRequest {

    public Adjustment adjustment;

    public static AddAdjustmentRequest createRequest(Adjustment adjustment) {
        AddAdjustmentRequest addAdjustmentRequest = new AddAdjustmentRequest();
        addAdjustmentRequest.adjustment = adjustment;
        return addAdjustmentRequest;
    }
}
