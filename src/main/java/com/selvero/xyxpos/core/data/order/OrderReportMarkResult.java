/*
 * Result of a mark operation: whether the target exists and whether marking changed it. Both flags
 * take part in equality and hashing. Only changed has a getter; exists is read through its public
 * field.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderReportMarkResult {
    public final boolean changed;
    public final boolean exists;

    /**
     * The constructor takes exists then changed and accepts any combination, including changed
     * true with exists false.
     */
    public OrderReportMarkResult(boolean exists, boolean changed) {
        this.exists = exists;
        this.changed = changed;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderReportMarkResult)) {
            return false;
        }
        OrderReportMarkResult orderReportMarkResult = (OrderReportMarkResult) obj;
        if (this.exists != orderReportMarkResult.exists) {
            return false;
        }
        return this.changed == orderReportMarkResult.changed;
    }

    public final boolean getChanged() {
        return this.changed;
    }

    public int hashCode() {
        return (Boolean.hashCode(this.exists) * 31) + Boolean.hashCode(this.changed);
    }

    public String toString() {
        return "OrderReportMarkResult(exists=" + this.exists + ", changed=" + this.changed + ")";
    }
}
