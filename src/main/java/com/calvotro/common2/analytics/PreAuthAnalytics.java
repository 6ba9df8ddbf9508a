/*
 * Sends analytics hits tagged with the merchant id, the device serial and the merchant plan. Each
 * hit is routed to a production or debug tracking id supplied by the subclass. The constructor
 * reads the Clover configuration and creates the analytics client once, and sendGa checks the
 * gating conditions on every call.
 */
package com.calvotro.common2.analytics;

import android.os.Build;

import com.calvotro.common2.CommonActivity;
import com.calvotro.common2.clover.Clover;
import com.calvotro.ga.lib.CloverAnalytics;
import com.calvotro.ga.lib.Hit;

public abstract class PreAuthAnalytics {
    private CloverAnalytics cloverAnalytics;
    private Clover clover;
    private CommonActivity context;

    public PreAuthAnalytics(CommonActivity context) {
        this.context = context;
        cloverAnalytics = new CloverAnalytics(context);
        clover = context.getClover();
    }

    public void sendGa(Hit hit) {
        // On production targets a hit goes out only when the system is secure and analytics is
        // enabled. On non-production targets it goes out whenever clover and the client exist.
        if(clover != null && cloverAnalytics != null && ((context.isSystemSecure() && context.isAnalytics()) || !clover.isProd())) {
            hit.trackingId = clover.isProd() ? getGaAppId() : getDebugGaAppId();
            hit.customDimension(1, normalize(context.getMerchantId()))
                .customDimension(2, normalize(Build.SERIAL));
            if(context.getMerchant() != null) {
                hit.customDimension(3, normalize(context.getMerchant().getMerchantPlanId()));
            } else {
                hit.customDimension(3, "Unknown");
            }
            cloverAnalytics.send(hit);
        }
    }

    public abstract String getGaAppId();
    public abstract String getDebugGaAppId();

    /**
     * Maps null to "" so the custom dimensions never receive null.
     */
    public static String normalize(String s)
    {
        return s == null ? "" : s;
    }
}
