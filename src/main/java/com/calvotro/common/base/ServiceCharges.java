/*
 * Turns a ServiceCharge's percentage into a Double. It prefers the percentageDecimal field, which
 * is scaled by 10000, and falls back to percentage; it returns null and logs a warning when
 * neither is set.
 */
package com.calvotro.common.base;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.base.ServiceCharge;

public class ServiceCharges {
    private static final Decimal HUNDRED = new Decimal("100");

    public static Double toDouble(ServiceCharge serviceCharge) {
        Double serviceChargeDouble = null;
        Long serviceChargeDecimal = null;
        if ((serviceCharge != null) && ((serviceCharge.getPercentage() != null) ||  ((serviceCharge.getPercentageDecimal() != null)))) {
            serviceChargeDecimal = serviceCharge.getPercentageDecimal();
            if (serviceChargeDecimal == null) {
                // Without a decimal value, percentage is scaled up to the same units: percentage
                // 15 becomes 150000, which the next line turns back into 15.0.
                serviceChargeDecimal = (serviceCharge.getPercentage() * 10000L);
            }
            // Dividing by 10000.0 keeps fractions, so a percentageDecimal of 125000 gives 12.5.
            serviceChargeDouble = (serviceChargeDecimal)/10000.0;
        } else {
            ALog.w(ServiceCharges.class.getName(), "Service charge toDouble() is returning null");
        }
        return serviceChargeDouble;
    }

}
