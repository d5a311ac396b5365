/*
 * Immutable value pairing a shop and a queue with its stored nextNumber, matching one row of the
 * per-queue number counters; equality and hashing use all three fields.
 */
package com.selvero.xyxpos.core.diningqueue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class DiningQueueCounter {
    public final long shopId;
    public final long queueId;
    public final long nextNumber;

    public DiningQueueCounter(long shopId, long queueId, long nextNumber) {
        this.shopId = shopId;
        this.queueId = queueId;
        this.nextNumber = nextNumber;
    }

    @NonNull
    @Override
    public String toString() {
        return "DiningQueueCounter(shopId=" + shopId + ", queueId=" + queueId + ", nextNumber=" + nextNumber + ")";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // The instanceof check also rejects null, so equals(null) returns false.
        if (!(o instanceof DiningQueueCounter)) return false;

        DiningQueueCounter diningQueueCounter = (DiningQueueCounter) o;

        if (shopId != diningQueueCounter.shopId) return false;
        if (queueId != diningQueueCounter.queueId) return false;
        return nextNumber == diningQueueCounter.nextNumber;
    }

    @Override
    public int hashCode() {
        // Folds each long's hash with the 31 multiplier in field order, so counters that are equal
        // always hash alike.
        int result = Long.hashCode(shopId);
        result = 31 * result + Long.hashCode(queueId);
        result = 31 * result + Long.hashCode(nextNumber);
        return result;
    }
}
