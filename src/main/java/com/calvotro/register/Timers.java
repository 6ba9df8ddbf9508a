/*
 * A static-only holder, with a private constructor, for a shared deque of Long values for
 * inventory item click events.
 */
package com.calvotro.register;

import java.util.Deque;

public final class Timers {
    private static final String TAG = Timers.class.getSimpleName();

    private static Deque<Long> sInventoryItemClickedEvents = null;

    private Timers() {
        // not instantiatable
    }

    public static void startInventoryItemClicked() {

    }
}
