/*
 * Classifies a master data transport result by two flags, accepted and schedule-ack-timeout. Only
 * WAITING_FOR_ACK sets both flags, and FAILED_OR_ABORTED sets neither.
 */
package com.selvero.xyxpos.sync.order;

public enum MasterDataTransportReturnOutcome {
    WAITING_FOR_ACK(true, true),
    ACK_ALREADY_HANDLED(true, false),
    FAILED_OR_ABORTED(false, false);
    public final boolean accepted;
    public final boolean shouldScheduleAckTimeout;

    MasterDataTransportReturnOutcome(boolean accepted, boolean shouldScheduleAckTimeout) {
        this.accepted = accepted;
        this.shouldScheduleAckTimeout = shouldScheduleAckTimeout;
    }
}
