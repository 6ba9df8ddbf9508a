/*
 * Wraps the merchant tenders returned by the passed client object in MerchantTenderWrapper and
 * finds one by its label key. getMerchantTenderOfKeyType rebuilds the whole wrapped list on each
 * call and scans it in order.
 */
package com.calvotro.common.util;

import com.calvotro.common2.clover.Clover;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.ArrayList;
import java.util.List;

public class TenderUtils {
    public static List<MerchantTenderWrapper> getMerchantTenders(Clover clover) {
        List<MerchantTender> merchantTenders = clover.getMerchantTenders();
        List<MerchantTenderWrapper> merchantTenderWrappers = new ArrayList<MerchantTenderWrapper>();
        for (MerchantTender t : merchantTenders) {
            merchantTenderWrappers.add(new MerchantTenderWrapper(t));
        }
        return merchantTenderWrappers;
    }

    public static MerchantTenderWrapper getMerchantTenderOfKeyType(Clover clover, String tenderType) {
        List<MerchantTenderWrapper> merchantTenders = getMerchantTenders(clover);
        for (MerchantTenderWrapper wrapper : merchantTenders) {
            // The first wrapper whose label key matches is returned; the result is null when none
            // matches.
            if (wrapper.isLabelKey(tenderType)) {
                return wrapper;
            }
        }
        return null;
    }
}
