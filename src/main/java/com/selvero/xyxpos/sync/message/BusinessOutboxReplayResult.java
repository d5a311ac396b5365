/*
 * Immutable counts of dispatched and acknowledged items from one pass, plus a flag for further
 * pages. Equality, hashing and text all use the three fields in declaration order.
 */
package com.selvero.xyxpos.sync.message;

/**
 * Result of one replay pass.
 */
public final class BusinessOutboxReplayResult {
    public final int dispatchedCount;
    public final int acknowledgedCount;
    public final boolean hasMorePages;

    /**
     * Delegates with 0, 0 and false: nothing dispatched, nothing acknowledged, no more pages.
     */
    public BusinessOutboxReplayResult() {
        this(0, 0, false);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BusinessOutboxReplayResult)) {
            return false;
        }
        BusinessOutboxReplayResult that = (BusinessOutboxReplayResult) other;
        if (this.dispatchedCount != that.dispatchedCount) {
            return false;
        }
        if (this.acknowledgedCount != that.acknowledgedCount) {
            return false;
        }
        return this.hasMorePages == that.hasMorePages;
    }

    public int hashCode() {
        int result = Integer.hashCode(this.dispatchedCount);
        // The default (0, 0, false) hashes to 1237, because both counts add 0 and
        // Boolean.hashCode(false) is 1237. With the flag set to true the result is 1231.
        return (((result * 31) + Integer.hashCode(this.acknowledgedCount)) * 31) + Boolean.hashCode(this.hasMorePages);
    }

    public String toString() {
        return "BusinessOutboxReplayResult(dispatchedCount=" + this.dispatchedCount + ", acknowledgedCount=" + this.acknowledgedCount + ", hasMorePages=" + this.hasMorePages + ")";
    }

    /**
     * The counts are stored without checks. Nothing requires them to be non-negative or requires
     * acknowledged to stay at or below dispatched.
     */
    public BusinessOutboxReplayResult(int dispatchedCount, int acknowledgedCount, boolean hasMorePages) {
        this.dispatchedCount = dispatchedCount;
        this.acknowledgedCount = acknowledgedCount;
        this.hasMorePages = hasMorePages;
    }
}
