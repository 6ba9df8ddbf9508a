/*
 * Forwards order summary operations to a CloverConnector as Bundle requests. Each request carries
 * type 2 and an instruction code: 1 for syncSummaries, 2 for both loadSummaries variants. A search
 * also carries a nested "data" bundle holding the query. Requests are fire-and-forget: the
 * callback ignores every outcome and exceptions from the connector are only printed, so callers
 * get no result or error back.
 */
package com.calvotro.common2;

import android.os.Bundle;

import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;

public class OrdersImpl implements Orders {
    private CloverConnector mCloverConnector;

    public OrdersImpl(CloverConnector cloverConnector) {
        mCloverConnector = cloverConnector;
    }

    @Override
    public void syncSummaries() {
        request(1);
    }

    @Override
    public void loadSummaries() {
        request(2);
    }

    @Override
    public void loadSummaries(String query) {
        Bundle params = new Bundle();
        // A null query is still stored under the "query" key.
        params.putString("query", query);
        request(2, params);
    }

    private void request(int instruction) {
        request(instruction, null);
    }

    private void request(int instruction, Bundle params) {
        Bundle request = new Bundle();
        request.putInt("type", 2);
        request.putInt("instruction", instruction);
        if (params != null) {
            request.putBundle("data", params);
        }

        try {
            mCloverConnector.request(request, new ServiceConnector.Callback<Bundle>() {
                @Override
                public void onServiceSuccess(Bundle result, ResultStatus status) {
                }

                @Override
                public void onServiceFailure(ResultStatus status) {
                }

                @Override
                public void onServiceConnectionFailure() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
