/*
 * Holder for the request that records a signature for a payment. createRequest logs the payment id
 * at verbose level, then fills both fields with the given values unchanged.
 */
package com.calvotro.common.message;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.Signature;
import com.calvotro.core.CoreBaseRequest;

public class RecordSignature {

    public static class RecordSignatureRequest extends CoreBaseRequest {
        public String paymentId;
        public Signature data;
    }

    public static RecordSignatureRequest createRequest(String paymentId, Signature data) {
        RecordSignatureRequest request = new RecordSignatureRequest();
        ALog.v(RecordSignature.class, "f:%s", paymentId);
        request.paymentId = paymentId;
        request.data = data;
        return request;
    }
}
