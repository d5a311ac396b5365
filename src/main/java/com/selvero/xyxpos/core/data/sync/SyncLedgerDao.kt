package com.selvero.xyxpos.core.data.sync

import org.json.JSONArray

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

    /** Reserves an inbox event under a lease (see SyncLedgerDao_Impl); inside a transaction. */
    fun reserveInboxWithLease(shopId: Long, eventId: String, sourceSn: String, eventType: String): SyncInboxLeaseReservation

    /** Deletes finished inbox rows past their retention; the count deleted. */
    fun trimInboxHistory(shopId: Long): Int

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

    /**
     * Records that [peerSn] acknowledged the event and moves its state on (the same rules as
     * SyncEventLedger.updateDeliveryState). False when the row is missing, in another shop, or
     * [peerSn] is not one of its targets; a corrupt delivery state throws.
     */
    fun markPeerDeliveryAcknowledgedAtomically(shopId: Long, eventId: String?, peerSn: String, updatedAt: Long): Boolean {
        val current = getOutbox(eventId) ?: return false
        if (current.shopId != shopId) return false
        val delivery = RxJavaPlugins.validate(current)
        if (peerSn !in delivery.targetSns) return false
        return writeDeliveryState(current, delivery.targetSns, delivery.acknowledgedSns + peerSn, delivery.terminalRejections, updatedAt)
    }

    /**
     * Records that [peerSn] refused the event for good; the event goes under review with the
     * rejection kept (one per target, the newest wins). False when the row is missing or in
     * another shop.
     */
    fun markOutgoingDeliveryTargetRejectedAtomically(
        eventId: String?,
        shopId: Long,
        peerSn: String,
        errorCode: String,
        error: String,
        updatedAt: Long,
    ): Boolean {
        val current = getOutbox(eventId) ?: return false
        if (current.shopId != shopId) return false
        val delivery = RxJavaPlugins.validate(current)
        val rejections = delivery.terminalRejections.filter { it.targetSn != peerSn } +
            SyncOutboxTargetRejection(updatedAt, peerSn, errorCode, error)
        return writeDeliveryState(current, delivery.targetSns, delivery.acknowledgedSns, rejections, updatedAt)
    }

    /**
     * Sends a command that no peer has acknowledged yet to [targetSn] instead (the current
     * leader), due at once. False when the row is missing, in another shop, no longer pending or
     * already acknowledged by a peer.
     */
    fun retargetPendingCommandAtomically(eventId: String?, shopId: Long, targetSn: String): Boolean {
        val current = getOutbox(eventId) ?: return false
        if (current.shopId != shopId || current.state != SyncOutboxState.PENDING.name) return false
        val delivery = RxJavaPlugins.validate(current)
        if (delivery.acknowledgedSns.isNotEmpty()) return false
        val now = System.currentTimeMillis()
        if (updateOutboxTargets(shopId, now, eventId, JSONArray(listOf(targetSn)).toString()) != 1) return false
        return updateOutboxDeliveryState(eventId, shopId, "[]", false, SyncOutboxState.PENDING.name, 0L, null, now) == 1
    }

    /**
     * Hands the peers [older] still owes ([oldPeerTargets]) to [newer], which covers its facts:
     * [newer] gains them as targets, and [older] keeps only the peers that acknowledged it and
     * counts as delivered to peers (completed, or replicated while the backend is still owed).
     * False when either row changed since it was read.
     */
    fun supersedePeerDeliveryAtomically(
        older: SyncOutboxEntity,
        newer: SyncOutboxEntity,
        newDelivery: ValidatedSyncOutboxDeliveryState,
        oldPeerTargets: Set<String>,
        shopId: Long,
    ): Boolean {
        if (getOutbox(older.eventId) != older || getOutbox(newer.eventId) != newer) return false
        if (older.shopId != shopId || newer.shopId != shopId) return false
        val now = System.currentTimeMillis()
        val newerTargets = newDelivery.targetSns + oldPeerTargets
        if (updateOutboxTargets(shopId, now, newer.eventId, JSONArray(newerTargets.sorted()).toString()) != 1) return false
        if (!writeDeliveryState(newer, newerTargets, newDelivery.acknowledgedSns, newDelivery.terminalRejections, now)) return false
        val olderAcknowledged = RxJavaPlugins.validate(older).acknowledgedSns
        val olderJson = JSONArray(olderAcknowledged.sorted()).toString()
        if (updateOutboxTargets(shopId, now, older.eventId, olderJson) != 1) return false
        val olderState = if (!older.backendRequired || older.backendAcknowledged) SyncOutboxState.COMPLETED else SyncOutboxState.REPLICATED
        return updateOutboxDeliveryState(older.eventId, shopId, olderJson, true, olderState.name, Long.MAX_VALUE, null, now) == 1
    }

    /**
     * Retires an event a newer one replaced: it is completed and never sent again. The row must
     * still be of [expectedEventType] for [expectedAggregateId]; an event under review is not
     * retired. True when it is (or already was) completed.
     */
    fun retireOutgoingSupersededAtomically(
        eventId: String?,
        shopId: Long,
        expectedEventType: String,
        expectedAggregateId: String,
    ): Boolean {
        val current = getOutbox(eventId) ?: return false
        if (current.shopId != shopId || current.eventType != expectedEventType || current.aggregateId != expectedAggregateId) {
            return false
        }
        if (current.state == SyncOutboxState.COMPLETED.name) return true
        if (current.state == SyncOutboxState.NEEDS_REVIEW.name) return false
        return updateOutboxDeliveryState(
            eventId,
            shopId,
            current.acknowledgedSnsJson,
            current.peerAcknowledged,
            SyncOutboxState.COMPLETED.name,
            Long.MAX_VALUE,
            null,
            System.currentTimeMillis(),
        ) == 1
    }

    /**
     * Records an incoming event before its lease is taken: a FAILED row (the state a lease can
     * take over) when the event is new; an existing row is left as it is. 1 when a row was added.
     */
    fun reserveIncoming(eventType: String, eventId: String, shopId: Long, sourceSn: String): Int {
        val entity = SyncInboxEntity(eventId, shopId, sourceSn, eventType, "FAILED", System.currentTimeMillis(), null, null)
        return if ((this as SyncLedgerDao_Impl).__insertionAdapterOfSyncInboxEntity.insertAndReturnId(entity) == -1L) 0 else 1
    }

    /**
     * 1 when the outgoing event read earlier is still owed to peers: the row of its shop and type
     * is there, no peer completed it and it is not COMPLETED (the conditions of the pending page).
     */
    fun revalidateOutgoing(event: SyncOutboxEntity): Int {
        val current = getOutbox(event.eventId) ?: return 0
        return if (current.shopId == event.shopId && current.eventType == event.eventType &&
            !current.peerAcknowledged && current.state != SyncOutboxState.COMPLETED.name
        ) 1 else 0
    }

    /**
     * Before a non-host hands a relayable event of its own to the master, the master's earlier
     * acknowledgement is dropped so the handoff delivery is tracked afresh. Guarded: the row must
     * be of this shop, sent by [localSn], of a relayable type and not completed or under review.
     */
    fun reopenIncomingGenGuarded(
        eventId: String,
        shopId: Long,
        localSn: String,
        relayableEventTypes: Set<String>,
        masterSn: String?,
    ): Int {
        if (masterSn == null) return 0
        val current = guardedOwnRelayable(eventId, shopId, localSn, relayableEventTypes) ?: return 0
        val delivery = RxJavaPlugins.validate(current)
        if (masterSn !in delivery.acknowledgedSns) return 0
        return if (writeDeliveryState(current, delivery.targetSns, delivery.acknowledgedSns - masterSn, delivery.terminalRejections, System.currentTimeMillis())) 1 else 0
    }

    /**
     * Makes the master the only target of a relayable event this device sent (the master relays
     * it on), due at once; only the master's own acknowledgement or rejection stays. Guarded as
     * [reopenIncomingGenGuarded].
     */
    fun transferOutgoingToMasterGuarded(
        eventId: String,
        shopId: Long,
        localSn: String,
        relayableEventTypes: Set<String>,
        masterSn: String,
    ): Int {
        val current = guardedOwnRelayable(eventId, shopId, localSn, relayableEventTypes) ?: return 0
        val delivery = RxJavaPlugins.validate(current)
        val now = System.currentTimeMillis()
        if (updateOutboxTargets(shopId, now, eventId, JSONArray(listOf(masterSn)).toString()) != 1) return 0
        val masterOnly = setOf(masterSn)
        return if (writeDeliveryState(
                current,
                masterOnly,
                delivery.acknowledgedSns.intersect(masterOnly),
                delivery.terminalRejections.filter { it.targetSn == masterSn },
                now,
            )
        ) 1 else 0
    }

    private fun guardedOwnRelayable(
        eventId: String,
        shopId: Long,
        localSn: String,
        relayableEventTypes: Set<String>,
    ): SyncOutboxEntity? {
        val current = getOutbox(eventId) ?: return null
        if (current.shopId != shopId || current.sourceSn != localSn || current.eventType !in relayableEventTypes) return null
        if (current.state == SyncOutboxState.COMPLETED.name || current.state == SyncOutboxState.NEEDS_REVIEW.name) return null
        return current
    }

    private fun writeDeliveryState(
        entity: SyncOutboxEntity,
        targets: Set<String>,
        acknowledged: Set<String>,
        rejections: List<SyncOutboxTargetRejection>,
        updatedAt: Long,
    ): Boolean {
        val rejectedTargets = rejections.mapTo(mutableSetOf(), SyncOutboxTargetRejection::targetSn)
        val remainingTargets = targets - acknowledged - rejectedTargets
        val peerDeliverySatisfied = targets.isNotEmpty() && acknowledged.containsAll(targets)
        val state = when {
            rejections.isNotEmpty() -> SyncOutboxState.NEEDS_REVIEW
            peerDeliverySatisfied && (!entity.backendRequired || entity.backendAcknowledged) -> SyncOutboxState.COMPLETED
            peerDeliverySatisfied -> SyncOutboxState.REPLICATED
            entity.backendAcknowledged -> SyncOutboxState.BACKEND_REPORTED
            else -> SyncOutboxState.PENDING
        }
        return updateOutboxDeliveryState(
            entity.eventId,
            entity.shopId,
            JSONArray(acknowledged.sorted()).toString(),
            peerDeliverySatisfied,
            state.name,
            if (remainingTargets.isEmpty()) Long.MAX_VALUE else 0L,
            if (rejections.isEmpty()) null else encode(rejections),
            updatedAt,
        ) == 1
    }
}
