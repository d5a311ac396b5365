/*
 * Enumerates the states a sync outbox entry can take.
 */
package com.selvero.xyxpos.core.data.sync;

public enum SyncOutboxState {
    PENDING,
    REPLICATED,
    BACKEND_REPORTED,
    COMPLETED,
    NEEDS_REVIEW
}
