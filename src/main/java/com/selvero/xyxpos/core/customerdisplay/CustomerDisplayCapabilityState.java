/*
 * Immutable pair of flags: whether customer display detection has finished and whether a display
 * is available, with value equality over both.
 */
package com.selvero.xyxpos.core.customerdisplay;

public final class CustomerDisplayCapabilityState {
    public final boolean detectionCompleted;
    public final boolean available;

    public CustomerDisplayCapabilityState(boolean detectionCompleted, boolean available) {
        this.detectionCompleted = detectionCompleted;
        this.available = available;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CustomerDisplayCapabilityState)) {
            return false;
        }

        CustomerDisplayCapabilityState that = (CustomerDisplayCapabilityState) other;
        // Both flags must match, so (true, false) differs from (false, false).
        return this.detectionCompleted == that.detectionCompleted && this.available == that.available;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so (true, true) hashes to 1231
        // * 31 + 1231 = 39392.
        int result = Boolean.hashCode(detectionCompleted);
        result = 31 * result + Boolean.hashCode(available);
        return result;
    }

    @Override
    public final String toString() {
        return "CustomerDisplayCapabilityState(detectionCompleted=" + detectionCompleted + ", available=" + available + ")";
    }
}
