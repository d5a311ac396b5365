/*
 * Immutable value holding one row count, with equality, hash and string form all derived from that
 * count alone.
 */
package com.selvero.xyxpos.core.data.realdata;

public final class ReusableTaskStatus {
    public final int rowCount;

    public ReusableTaskStatus(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReusableTaskStatus)) return false;
        ReusableTaskStatus reusableTaskStatus = (ReusableTaskStatus) o;
        return this.rowCount == reusableTaskStatus.rowCount;
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so a status with rowCount 7 hashes to 7.
        return Integer.hashCode(this.rowCount);
    }

    public String toString() {
        int rowCount = this.rowCount;
        return "ReusableTaskStatus(rowCount=" + rowCount + ")";
    }
}
