/*
 * Immutable record of one item moving from one OrderGoodsKdsProcess to another, with a rollback
 * flag. equals and hashCode are final and use all four fields. The process enums are compared by
 * identity.
 */
package com.selvero.xyxpos.core.data.order;

public final class KdsStateTransition {
    public final long itemId;
    public final OrderGoodsKdsProcess fromProcess;
    public final OrderGoodsKdsProcess toProcess;
    public final boolean rollback;

    public KdsStateTransition(
            long itemId,
            OrderGoodsKdsProcess fromProcess,
            OrderGoodsKdsProcess toProcess,
            boolean rollback) {
        this.itemId = itemId;
        this.fromProcess = fromProcess;
        this.toProcess = toProcess;
        this.rollback = rollback;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KdsStateTransition)) {
            return false;
        }
        KdsStateTransition kdsStateTransition = (KdsStateTransition) other;
        if (this.itemId != kdsStateTransition.itemId) {
            return false;
        }
        // Identity comparison lets equals accept null process values on both sides.
        if (this.fromProcess != kdsStateTransition.fromProcess) {
            return false;
        }
        if (this.toProcess != kdsStateTransition.toProcess) {
            return false;
        }
        return this.rollback == kdsStateTransition.rollback;
    }

    public final int hashCode() {
        int result = Long.hashCode(this.itemId);
        // Both process fields are dereferenced here, so hashing needs them to be non-null, unlike
        // equals.
        return (((result * 31) + this.fromProcess.hashCode()) * 31 + this.toProcess.hashCode()) * 31
                + Boolean.hashCode(this.rollback);
    }

    public final String toString() {
        return "KdsStateTransition(itemId=" + this.itemId
                + ", fromProcess=" + this.fromProcess
                + ", toProcess=" + this.toProcess
                + ", rollback=" + this.rollback + ')';
    }
}
