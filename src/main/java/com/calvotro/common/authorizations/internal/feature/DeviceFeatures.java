/*
 * Reports whether the device supports auth payments and tip adjustment.
 */
package com.calvotro.common.authorizations.internal.feature;

public interface DeviceFeatures {

    boolean supportsAuthPayment();
    boolean supportsTipAdjust();
}
