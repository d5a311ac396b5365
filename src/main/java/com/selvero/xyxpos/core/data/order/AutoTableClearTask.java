/*
 * Immutable description of a clear scheduled for one desk record in one shop, due at
 * executeAtMillis. All four fields take part in equals and hashCode, so the same desk record
 * scheduled at two times gives two distinct tasks.
 */
package com.selvero.xyxpos.core.data.order;

public final class AutoTableClearTask {
    public final long shopId;
    public final long deskId;
    public final long deskRecordId;
    /**
     * A millisecond timestamp. Nothing here checks it against the clock or against the other
     * fields.
     */
    public final long executeAtMillis;

    public AutoTableClearTask(long shopId, long deskId, long deskRecordId, long executeAtMillis) {
        this.shopId = shopId;
        this.deskId = deskId;
        this.deskRecordId = deskRecordId;
        this.executeAtMillis = executeAtMillis;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoTableClearTask)) {
            return false;
        }
        AutoTableClearTask that = (AutoTableClearTask) other;
        if (this.shopId != that.shopId) {
            return false;
        }
        if (this.deskId != that.deskId) {
            return false;
        }
        if (this.deskRecordId != that.deskRecordId) {
            return false;
        }
        return this.executeAtMillis == that.executeAtMillis;
    }

    public int hashCode() {
        // Long.hashCode folds each 64-bit value to 32 bits. For example, ids 1, 2, 3 and time 4
        // give ((1*31+2)*31+3)*31+4 = 31810; large values wrap around silently in int arithmetic.
        int result = Long.hashCode(this.shopId);
        result = result * 31 + Long.hashCode(this.deskId);
        result = result * 31 + Long.hashCode(this.deskRecordId);
        result = result * 31 + Long.hashCode(this.executeAtMillis);
        return result;
    }

    public String toString() {
        return "AutoTableClearTask(shopId=" + this.shopId + ", deskId=" + this.deskId + ", deskRecordId=" + this.deskRecordId + ", executeAtMillis=" + this.executeAtMillis + ')';
    }
}
