/*
 * An IllegalStateException subtype whose only constructor requires both a message and a cause.
 */
package com.selvero.xyxpos.core.data.sync;

public final class SyncIsolatedRecordsException extends IllegalStateException {
    public SyncIsolatedRecordsException(String message, Throwable cause) {
        super(message, cause);
    }
}
