/*
 * Holds, in a final field, the throwable from a failed order operation.
 */
package com.calvotro.common.authorizations.internal.data;

public class OperationFailedEvent {
    public final Throwable throwable;

    public OperationFailedEvent(Throwable throwable) {
        this.throwable = throwable;
    }
}
