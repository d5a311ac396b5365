/*
 * Single-field value holding a related order's lifecycle status. Two instances are equal exactly
 * when they hold the same enum constant.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderAddDishRelatedOrderState {
    public final OrderLifecycleStatus lifecycleStatus;

    public OrderAddDishRelatedOrderState(OrderLifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrderAddDishRelatedOrderState)) {
            return false;
        }
        // Identity comparison is enough for enums, and it also treats two null statuses as equal.
        return this.lifecycleStatus == ((OrderAddDishRelatedOrderState) other).lifecycleStatus;
    }

    public int hashCode() {
        // Uses the enum's own hash, so a null status throws here instead of hashing to zero.
        return this.lifecycleStatus.hashCode();
    }

    public String toString() {
        return "OrderAddDishRelatedOrderState(lifecycleStatus=" + this.lifecycleStatus + ')';
    }
}
