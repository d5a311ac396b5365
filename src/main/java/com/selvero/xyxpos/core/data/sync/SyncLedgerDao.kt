package com.selvero.xyxpos.core.data.sync

/**
 * The sync outbox and inbox ledger queries that callers reach through
 * `CoreRoomDatabase.syncLedgerDao()`; SyncLedgerDao_Impl implements them.
 */
interface SyncLedgerDao {
    fun updateOutboxTargets(shopId: Long, updatedAt: Long, eventId: String?, targetSnsJson: String?): Int

    fun updateOutboxDeliveryState(
        eventId: String?,
        shopId: Long,
        acknowledgedSnsJson: String?,
        peerAcknowledged: Boolean,
        state: String?,
        nextRetryAt: Long,
        lastError: String?,
        updatedAt: Long,
    ): Int

    fun quarantineOutbox(shopId: Long, updatedAt: Long, eventId: String?, error: String?): Int

    fun updateOutboxAfterMemberRemoved(
        shopId: Long,
        updatedAt: Long,
        eventId: String?,
        targetSnsJson: String?,
        acknowledgedSnsJson: String?,
        state: String?,
    ): Int

    fun recoverInboxRouteRejection(shopId: Long, eventId: String?, sourceSn: String?, reason: String?): Int

    fun getOutbox(eventId: String?): SyncOutboxEntity?

    fun getInbox(shopId: Long, eventId: String?): SyncInboxEntity?

    fun markDispatchFailed(eventId: String?, shopId: Long, now: Long, error: String?): Int

    fun scheduleOutboxRetry(eventId: String?, shopId: Long, now: Long): Int

    fun markInboxProcessedWithLease(eventId: String?, shopId: Long, leaseToken: Long, updatedAt: Long): Boolean

    fun markInboxFailedWithLease(eventId: String?, shopId: Long, leaseToken: Long, error: String?, updatedAt: Long): Boolean

    fun markInboxRejectedWithLease(eventId: String?, shopId: Long, leaseToken: Long, error: String?, updatedAt: Long): Boolean

    /** Inserts a new outbox event; -1 when a row with this eventId already exists. */
    fun enqueueOutbox(entity: SyncOutboxEntity): Long

    /**
     * Makes an existing event also owe the backend: a COMPLETED event the backend has not
     * acknowledged goes back to REPLICATED.
     */
    fun activateRequiredDeliveries(shopId: Long, eventId: String?, backendRequired: Boolean, updatedAt: Long): Int

    /** Fails every RECEIVED inbox row of the shop that an earlier process left behind. */
    fun markRunningInboxFailed(shopId: Long, updatedAt: Long): Int

    /**
     * Records the backend acknowledgement: COMPLETED when every peer already acknowledged,
     * BACKEND_REPORTED otherwise; an event under review stays so and keeps its rejections.
     */
    fun markBackendAcknowledgedAtomically(eventId: String?, shopId: Long, updatedAt: Long): Boolean

    /** Puts the event under review with the encoded rejection; it is not retried automatically. */
    fun markOutgoingNeedsReviewAtomically(eventId: String?, shopId: Long, rejection: String, updatedAt: Long): Boolean
}
