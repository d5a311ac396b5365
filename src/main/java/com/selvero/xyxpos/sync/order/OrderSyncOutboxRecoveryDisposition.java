/*
 * Two recovery outcomes: retry with backoff, or set aside for review.
 */
package com.selvero.xyxpos.sync.order;

public enum OrderSyncOutboxRecoveryDisposition {
    RETRY_WITH_BACKOFF,
    NEEDS_REVIEW;

    private OrderSyncOutboxRecoveryDisposition() {
    }
}
