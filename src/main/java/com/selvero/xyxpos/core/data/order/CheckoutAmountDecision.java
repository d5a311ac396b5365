/*
 * Immutable pairing of a CheckoutAmountStatus with a long balanceMinor. Two decisions are equal
 * only when both the status constant and the balance match.
 */
package com.selvero.xyxpos.core.data.order;

public final class CheckoutAmountDecision {
    public final CheckoutAmountStatus status;
    /**
     * Any long is accepted, including zero and negative values. Nothing here ties its sign to
     * status.
     */
    public final long balanceMinor;

    public CheckoutAmountDecision(CheckoutAmountStatus status, long balanceMinor) {
        this.status = status;
        this.balanceMinor = balanceMinor;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CheckoutAmountDecision)) {
            return false;
        }
        CheckoutAmountDecision that = (CheckoutAmountDecision) other;
        if (this.status != that.status) {
            return false;
        }
        return this.balanceMinor == that.balanceMinor;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Enum hashCode is identity-based, so this value is stable within one process but can
        // differ between runs.
        int result = this.status.hashCode();
        return (result * 31) + Long.hashCode(this.balanceMinor);
    }

    @Override // java.lang.Object
    public String toString() {
        return "CheckoutAmountDecision(status=" + this.status + ", balanceMinor=" + this.balanceMinor + ')';
    }
}
