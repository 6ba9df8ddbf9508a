/*
 * Callback that RetainedObjectHolder invokes once when its Fragment is destroyed.
 */
package com.calvotro.common.authorizations.internal.retain;

public interface Retainable {
    void onCleared();
}
