/*
 * Callbacks for changed scale readings and for connection state changes.
 */
package com.calvotro.scale;

public interface ScaleListener {
    public void scaleUpdate(ScaleWeight weight);
    public void scaleConnectionEstablished(boolean scaleConnected);
}
