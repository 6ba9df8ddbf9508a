/*
 * Turns order operations into request Bundles and sends them through the owning merchant's
 * MerchantManagerImpl.request. Each Bundle holds type 2, an instruction code (1 for sync, 2 for
 * load) and, for a query, nested data.
 */
package com.calvotro.impl;

import android.os.Bundle;

import com.calvotro.sdk.Orders;

public class OrdersImpl implements Orders{

    private MerchantImpl mMerchant;

    OrdersImpl(MerchantImpl m) {
        mMerchant = m;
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
        // The query is wrapped in its own Bundle under data, using the same instruction 2 as the
        // plain load.
        Bundle data = new Bundle();
        data.putString("query", query);
        request(2, data);
    }

    private Bundle request(int instruction) {
        return request(instruction, null);
    }

    private Bundle request(int instruction, Bundle data) {

        Bundle request = new Bundle();
        request.putInt("type", 2);
        request.putInt("instruction", instruction);
        if(data != null) {
            request.putBundle("data", data);
        }

        // The service's reply Bundle is returned, but the public methods discard it; a
        // RemoteException surfaces from the manager as a RuntimeException.
        return mMerchant.getMerchantManager().request(mMerchant, request);
    }
}
