/*
 * Immutable pair of an event id and a detail id. Two events are equal only when both ids match, so
 * the same detail reached through different events stays distinct.
 */
package com.selvero.xyxpos.core.data.order;

public final class OrderApprovalAutoOpenEvent {
    public final long eventId;
    public final long detailId;

    public OrderApprovalAutoOpenEvent(long eventId, long detailId) {
        this.eventId = eventId;
        this.detailId = detailId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OrderApprovalAutoOpenEvent)) {
            return false;
        }
        OrderApprovalAutoOpenEvent that = (OrderApprovalAutoOpenEvent) other;
        if (this.eventId != that.eventId) {
            return false;
        }
        return this.detailId == that.detailId;
    }

    public int hashCode() {
        // For example, eventId 10 and detailId 20 give 10*31+20 = 330. Larger ids are first folded
        // to 32 bits by Long.hashCode.
        int result = Long.hashCode(this.eventId);
        result = result * 31 + Long.hashCode(this.detailId);
        return result;
    }

    public String toString() {
        return "OrderApprovalAutoOpenEvent(eventId=" + this.eventId + ", detailId=" + this.detailId + ')';
    }
}
