/*
 * Unchecked exception for sync-outbox identity conflicts, carrying only a message.
 */
package com.selvero.xyxpos.core.data.sync;

public final class SyncOutboxIdentityConflictException extends IllegalStateException {

    public SyncOutboxIdentityConflictException(String message) {
        super(message);
    }
}
