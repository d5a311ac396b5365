package com.selvero.xyxpos.sync.message

import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Triple
import kotlin.text.Charsets

class BusinessMessageManager(
    val syncManagerProvider: () -> MasterSlaveSyncManager?,
    val localSnProvider: () -> String,
    val localShopIdProvider: () -> Long?,
    val localShopTokenProvider: () -> ShopDataScopeToken,
    val eventLedger: PersistentBusinessMessageEventLedger,
    val minimumRequestVersionProvider: () -> Long,
    val replicaDeliveryAllowed: (String, ShopDataScopeToken, String) -> Boolean,
    val retryWindow: AppViewModelStore,
) {

    var replayCursor: SyncOutboxEntity? = null
    var replayCursorScope: Triple<ShopDataScopeToken, Long, String>? = null
    var replayScanStartedAtMillis: Long = 0L
    val replayInProgress = AtomicBoolean(false)
    val replayRestartRequested = AtomicBoolean(false)

    /** Replays one batch of pending business outbox entries; only one replay runs at a time. */
    internal fun replayPendingMessagesWithResult(): BusinessOutboxReplayResult {
        // Only one replay runs at a time. A concurrent caller gets an empty result at once instead
        // of waiting. The finally block clears the flag, so a thrown exception never leaves replay
        // locked.
        if (!replayInProgress.compareAndSet(false, true)) return BusinessOutboxReplayResult()
        try {
            val token = localShopTokenProvider()
            val database = CoreDatabaseManager.getDatabase()
            if (replayRestartRequested.getAndSet(false)) replayCursor = null
            val minimumVersion = minimumRequestVersionProvider.invoke()
            val scope = Triple(token, minimumVersion, localSnProvider.invoke())
            // The paging cursor is only valid for one shop token, minimum request version and
            // local serial. When any of them changes, the retry window is reset and the scan
            // starts from the beginning.
            if (replayCursorScope != scope) {
                retryWindow.restart(null)
                replayCursorScope = scope
                replayCursor = null
            }
            val batchSize = 8.coerceIn(1, 1000)
            // The eligibility cutoff is taken only when a scan starts. Every later page of the
            // same scan reuses it, so the pages agree on which entries count as deliverable.
            if (replayCursor == null) replayScanStartedAtMillis = System.currentTimeMillis()
            val pendingEvents = try {
                eventLedger.pendingOutgoing(
                    database = database,
                    token = token,
                    limit = batchSize,
                    afterCursor = replayCursor,
                    deliveryEligibleAtMillis = replayScanStartedAtMillis,
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown before the general catch, so it is never logged or
                // swallowed as an ordinary failure.
                throw cause
            } catch (cause: Throwable) {
                CoreLogger.e(TAG, "load pending business messages failed", cause)
                // A load failure returns an empty result and leaves the cursor unchanged, so the
                // next call retries the same page.
                return BusinessOutboxReplayResult()
            }
            // A full batch means more entries may follow, so its last entry becomes the cursor for
            // the next call. A short batch ends the scan and clears the cursor. With a batch size
            // of 8, loading 8 keeps a cursor and loading 5 sets it to null.
            replayCursor = pendingEvents.takeIf { it.size == batchSize }?.lastOrNull()
            val replayManager = syncManagerProvider.invoke()
            // Peers are rediscovered only when the batch holds a master data request. A discovery
            // failure is only logged, and replay continues with the topology already known.
            if (replayManager != null && pendingEvents.any { it.eventType == "MASTER_DATA_SYNC_REQUEST" }) {
                try {
                    replayManager.discoverPeers(
                        failIfStale = false,
                        allowRediscovery = true,
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    CoreLogger.e(
                        TAG,
                        "refresh master data request replay topology failed",
                        cause,
                    )
                }
            }
            // Returning null skips an event for this pass only. It stays in the outbox unless it
            // is explicitly retired or rerouted below.
            val prepared = pendingEvents.mapNotNull { event ->
                if (retryWindow.isExhausted(event.eventId)) return@mapNotNull null
                // Set once the retry window has been opened for this event with its resolved targets.
                var retryStarted = false
                try {
                    val message = BusinessMessageCodec.decode(event.shopId, event.payloadJson)
                    val replayDecision = replayManager?.getLatestRoleDecision()
                    // On a non-host device, replica-covered types go only to the selected master,
                    // and only if replicaDeliveryAllowed permits it. With no master selected they
                    // wait for a later pass.
                    if (replayDecision?.localProfile?.isHost == false &&
                        message.type in ReplicaSnapshotDelivery.coveredTypes
                    ) {
                        val pushPeerSn = replayDecision.selectedMasterPeer?.profile?.sn
                            ?: return@mapNotNull null
                        if (!replicaDeliveryAllowed.invoke(
                                pushPeerSn,
                                localShopTokenProvider.invoke(),
                                message.messageId,
                            )
                        ) {
                            return@mapNotNull null
                        }
                    }
                    if (message.type == BusinessMessageType.INVENTORY_CHANGED && replayManager != null) {
                        val decision = replayManager.getLatestRoleDecision()
                        // The authority is this device when it is the host, otherwise the selected
                        // master. Without a role decision the authority is null and the source
                        // check is skipped.
                        val authoritySn = when {
                            decision == null -> null
                            decision.localProfile?.isHost == true -> decision.localProfile?.sn
                            else -> decision.selectedMasterPeer?.profile?.sn
                        }
                        if (authoritySn != null && message.sourceSn != authoritySn) {
                            // Inventory changes not authored by the current master are retired,
                            // unless the backend still has to receive them.
                            if (event.backendRequired && !event.backendAcknowledged) {
                                CoreLogger.w(
                                    TAG,
                                    "non-master inventory delivery stopped with backend responsibility retained event=$event",
                                )
                                // The event is not sent to peers but stays in the outbox, because
                                // the backend has not acknowledged it yet.
                                return@mapNotNull null
                            }
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "obsolete_non_master_inventory_projection",
                            )
                            return@mapNotNull null
                        }
                    }
                    // Early master data requests stay in the outbox for a later pass.
                    if (shouldDeferInitialMasterDataRequestReplay(
                            message.type,
                            event.retryCount,
                            event.createdAt,
                            System.currentTimeMillis(),
                        )
                    ) return@mapNotNull null
                    // An event built against an older master data version than the current minimum
                    // is retired. If retiring fails, the failure is only logged, and the event is
                    // skipped either way.
                    if (
                        message.type.referencesBusinessDatabaseGeneration() &&
                        message.masterDataVersion < minimumRequestVersionProvider.invoke()
                    ) {
                        try {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "before_reset_version current=$minimumVersion",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            CoreLogger.e(TAG, "retire obsolete business outbox failed eventId=${event.eventId}", cause)
                        }
                        return@mapNotNull null
                    }
                    // Without a sync manager nothing can be sent. The event is recorded as failed
                    // and left pending.
                    if (replayManager == null) {
                        try {
                            eventLedger.markDispatchFailed(
                                localShopId = message.shopId,
                                database = database,
                                token = token,
                                eventId = message.messageId,
                                error = "\u540c\u6b65\u670d\u52a1\u5c1a\u672a\u521d\u59cb\u5316",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (ignored: Throwable) {
                            // The event stays pending; a failed record is not fatal here.
                        }
                        return@mapNotNull null
                    }
                    val topologyMasterSn = replayManager
                        .currentRoleCoordinatorToken()
                        ?.leaderSn
                    // Audit events without a detail snapshot, or not authored by the current
                    // leader, are retired instead of replayed.
                    if (
                        message.type in setOf(
                            BusinessMessageType.ORDER_AUDIT_RESULT,
                            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
                        )
                    ) {
                        // A malformed body makes JSONObject throw. The outer catch then records
                        // the event as a dispatch failure.
                        val detailSnapshot = JSONObject(message.body).optString("detailSnapshot")
                        if (detailSnapshot.isBlank()) {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "replaced_by_master_approval_snapshot",
                            )
                            return@mapNotNull null
                        }
                        if (topologyMasterSn != null && message.sourceSn != topologyMasterSn) {
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "replaced_by_master_approval_snapshot",
                            )
                            return@mapNotNull null
                        }
                    }
                    val payload = SyncPayload(SyncPayloadType.DATA, event.payloadJson)
                    val currentDecision = replayManager.getLatestRoleDecision()
                    // The selected master only counts while this device is not the host and
                    // the master is seen as a host among the business peers.
                    val masterSn = currentDecision?.let { decision ->
                        decision.selectedMasterPeer?.profile?.sn?.takeIf { selectedSn ->
                            decision.localProfile?.isHost != true &&
                                replayManager.getBusinessPeers().any { peer ->
                                    peer.profile.sn == selectedSn && peer.profile.isHost == true
                                }
                        }
                    }
                    // A non-null reason means the request is already satisfied, so the event is
                    // retired instead of sent.
                    val completedReason = completedMasterDataRequestReason(
                        message,
                        localSnProvider.invoke(),
                        localShopIdProvider.invoke(),
                        minimumVersion,
                        currentDecision?.localProfile?.isHost,
                        masterSn,
                    ) { targetSn: String ->
                        eventLedger.hasPendingMessageAcknowledgement(database, token, event.eventId, targetSn)
                    }
                    if (completedReason != null) {
                        retireSupersededEvent(database, token, event, completedReason)
                        return@mapNotNull null
                    }
                    val localShopId = localShopIdProvider.invoke()
                    val rerouted = if (localShopId != null) {
                        rerouteMasterDataRequest(
                            message,
                            localSnProvider.invoke(),
                            localShopId,
                            minimumVersion,
                            masterSn,
                        )
                    } else {
                        null
                    }
                    // The replacement is persisted before the old event is retired. If persisting
                    // throws, the old event stays in the outbox. Either way the old event is not
                    // sent in this pass.
                    if (rerouted != null) {
                        try {
                            persistOutgoing(
                                database,
                                rerouted,
                                BusinessMessageCodec.encode(rerouted),
                                rerouted.targetSns,
                                token,
                                null,
                            )
                            retireSupersededEvent(
                                database,
                                token,
                                event,
                                "rerouted replacement=${rerouted.messageId}",
                            )
                            CoreLogger.i(
                                TAG,
                                "master data request rerouted oldMessageId=${message.messageId} " +
                                    "newMessageId=${rerouted.messageId} " +
                                    "oldTargets=${message.targetSns} " +
                                    "newTargets=${rerouted.targetSns} " +
                                    "shopId=${message.shopId} " +
                                    "masterDataVersion=${message.masterDataVersion} " +
                                    "body=${message.body}",
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            CoreLogger.e(
                                TAG,
                                "persist master data request reroute failed messageId=${message.messageId}",
                                cause,
                            )
                        }
                        return@mapNotNull null
                    }
                    // Malformed stored targets make JSONArray throw, and the outer catch handles
                    // the event.
                    val storedTargets = JSONArray(event.targetSnsJson)
                        .let { array -> List(array.length(), array::getString) }
                        .toSet()
                    val peersBySn = replayManager.getBusinessPeers().associateBy { it.profile.sn }
                    val peerDecision = replayManager.getLatestRoleDecision()
                    val resolvedTargets = resolveBusinessReplayTargetSns(
                        message,
                        storedTargets,
                        peersBySn.values.toList(),
                        peerDecision?.localProfile?.isHost,
                    ).filter { it != localSnProvider.invoke() }
                    // Replica-covered types need per-target permission. A dining queue change sent
                    // to a dining queue device is the only covered case that skips that check.
                    val targetSns = resolvedTargets.filter { targetSn ->
                        val peer = peersBySn[targetSn]
                        message.type !in ReplicaSnapshotDelivery.coveredTypes ||
                            (message.type == BusinessMessageType.DINING_QUEUE_CHANGED &&
                                peer?.profile?.deviceType == SyncDeviceType.DINING_QUEUE) ||
                            replicaDeliveryAllowed.invoke(
                                targetSn,
                                localShopTokenProvider.invoke(),
                                message.messageId,
                            )
                    }
                    // An event with no eligible target is skipped before a retry window is opened
                    // for it.
                    if (targetSns.isEmpty()) return@mapNotNull null
                    // When a non-host sends a transferable event only to the master, the master's
                    // acknowledgement is reopened for the handoff.
                    if (currentDecision?.localProfile?.isHost == false && masterSn != null) {
                        if (message.type.name in transferableBusinessEventTypes &&
                            targetSns.size == 1 &&
                            targetSns.single() == masterSn
                        ) {
                            eventLedger.reopenMasterAcknowledgementForHandoff(
                                database,
                                token,
                                event.eventId,
                                event.shopId,
                                localSnProvider.invoke(),
                                masterSn,
                                transferableBusinessEventTypes,
                            )
                        }
                    }
                    // If the retry window refuses the event, it is skipped. retryStarted is set
                    // only after the window opens, so the catch block knows whether it still has
                    // to open one.
                    if (!retryWindow.tryBegin(event.eventId, targetSns.toSet())) return@mapNotNull null
                    retryStarted = true
                    val aggregateId = message.orderId?.toString()
                        ?: message.tableId?.toString()
                        ?: message.businessKey
                        ?: ""
                    // The decoded body must match the outbox envelope field by field. On a
                    // mismatch, require throws, and the outer catch records a dispatch failure
                    // instead of sending.
                    require(
                        message.messageId == event.eventId &&
                            message.shopId == event.shopId &&
                            message.sourceSn == event.sourceSn &&
                            message.type.name == event.eventType &&
                            aggregateId == event.aggregateId
                    ) {
                        "\u4e1a\u52a1\u6d88\u606f\u6b63\u6587\u4e0e\u53d1\u4ef6\u8eab\u4efd\u4e0d\u4e00\u81f4 event=$event"
                    }
                    // The ledger is checked again because the event may have finished after the
                    // page was loaded.
                    if (!eventLedger.revalidateOutgoing(database, token, event)) {
                        CoreLogger.i(
                            TAG,
                            "\u4e1a\u52a1\u6d88\u606f\u626b\u63cf\u540e\u5df2\u7ed3\u675f\uff0c\u4e0d\u91cd\u590d\u6062\u590d event=$event",
                        )
                        return@mapNotNull null
                    }
                    // A failure to persist the refreshed targets is only logged. Replay continues
                    // with the targets resolved here.
                    try {
                        persistOutgoing(
                            database,
                            message,
                            payload.body,
                            targetSns,
                            token,
                            event.backendRequired,
                        )
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Throwable) {
                        CoreLogger.e(
                            TAG,
                            "refresh pending business outbox targets failed eventId=${event.eventId}",
                            cause,
                        )
                    }
                    // Targets whose acknowledgement cannot be read are kept as still pending.
                    val pendingTargets = targetSns.filter { targetSn ->
                        try {
                            eventLedger.hasPendingMessageAcknowledgement(database, token, event.eventId, targetSn)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            true
                        }
                    }
                    if (retryWindow.isLastAttempt(event.eventId)) {
                        CoreLogger.w(
                            TAG,
                            "last automatic replay in current connection round; pending data retained event=$event",
                        )
                    }
                    // The payload size is counted in UTF-8 bytes, not characters. A body of 3 CJK
                    // characters counts as 9 bytes.
                    PendingBusinessReplay(
                        event = event,
                        message = message,
                        payload = payload,
                        payloadBytes = payload.body
                            .toByteArray(Charsets.UTF_8)
                            .size
                            .toLong(),
                        targetSns = pendingTargets,
                    )
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // If preparation failed before the window opened, it is opened now with the
                    // stored targets, or an empty set if they cannot be parsed. That way a failing
                    // event is still tracked by the retry window.
                    if (!retryStarted) {
                        val storedTargets = try {
                            JSONArray(event.targetSnsJson)
                                .let { array -> List(array.length(), array::getString) }
                                .toSet()
                        } catch (parseCause: CancellationException) {
                            throw parseCause
                        } catch (parseCause: Throwable) {
                            emptySet()
                        }
                        retryWindow.tryBegin(event.eventId, storedTargets)
                    }
                    CoreLogger.e(TAG, "prepare business replay failed event=$event", cause)
                    try {
                        eventLedger.markDispatchFailed(
                            localShopId = event.shopId,
                            database = database,
                            token = token,
                            eventId = event.eventId,
                            error = cause.stackTraceToString(),
                        )
                    } catch (dispatchCause: CancellationException) {
                        throw dispatchCause
                    } catch (dispatchCause: Exception) {
                        CoreLogger.e(
                            TAG,
                            "defer business replay failed event=$event originalFailure=$cause",
                            dispatchCause,
                        )
                    }
                    null
                }
            }
            var delivered = 0
            var released = 0
            if (replayManager != null && prepared.isNotEmpty()) {
                // Batches keep insertion order. An event with several targets appears in each
                // target's batch.
                val batches = LinkedHashMap<ReplayTargetBatchKey, MutableList<PendingBusinessReplay>>()
                prepared.forEach { replay ->
                    replay.targetSns.forEach { targetSn ->
                        batches.getOrPut(ReplayTargetBatchKey(targetSn)) { ArrayList() }.add(replay)
                    }
                }
                // Event id to the targets that accepted it.
                val acceptedTargets = ConcurrentHashMap<String, Set<String>>()
                val batchesByTarget = batches.entries.groupBy { it.key.targetSn }
                // The dispatcher receives the target list, a message count per target and the
                // per-target sender. merge unions the accepted sets, so accepting A and then B for
                // one event gives {A, B}.
                dispatchBusinessMessageTargets(
                    batchesByTarget.keys.toList(),
                    { targetSn: String -> batchesByTarget[targetSn].orEmpty().sumOf { it.value.size } },
                    { targetSn: String ->
                        batchesByTarget[targetSn].orEmpty().flatMap { it.value }.forEach { replay ->
                            if (replayManager.sendPayload(targetSn, replay.payload)) {
                                acceptedTargets.merge(replay.event.eventId, setOf(targetSn)) { old, added -> old + added }
                            }
                        }
                    },
                )
                prepared.forEach { replay ->
                    val accepted = acceptedTargets[replay.event.eventId] ?: emptySet()
                    // This counts events accepted by at least one target, not individual sends.
                    if (accepted.isNotEmpty()) delivered++
                    val failedTargets = replay.targetSns.filter { it !in accepted }
                    // An event with no pending targets, or with any target that did not accept it,
                    // is recorded as a dispatch failure. The reason lists the targets that failed.
                    if (replay.targetSns.isEmpty() || failedTargets.isNotEmpty()) {
                        try {
                            val reason = if (replay.targetSns.isEmpty()) {
                                "\u5c40\u57df\u7f51\u5185\u6ca1\u6709\u53ef\u63a5\u6536\u8bbe\u5907"
                            } else {
                                "\u4e1a\u52a1\u6d88\u606f\u90e8\u5206\u6216\u5168\u90e8\u53d1\u9001\u5931\u8d25: " +
                                    failedTargets.joinToString()
                            }
                            eventLedger.markDispatchFailed(
                                localShopId = replay.message.shopId,
                                database = database,
                                token = token,
                                eventId = replay.message.messageId,
                                error = reason,
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (ignored: Throwable) {
                            // The event stays pending; a failed record is not fatal here.
                        }
                    }
                    // Release the retry slot once every target has acknowledged the event.
                    val acknowledged = replay.targetSns.isNotEmpty() && replay.targetSns.all { targetSn ->
                        try {
                            !eventLedger.hasPendingMessageAcknowledgement(
                                database,
                                token,
                                replay.event.eventId,
                                targetSn,
                            )
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            false
                        }
                    }
                    if (acknowledged) {
                        val eventId = replay.event.eventId
                        // The removal and the released count happen together under the lock on
                        // retryWindow.
                        synchronized(retryWindow) {
                            retryWindow.map.remove(eventId)
                            released++
                        }
                    }
                }
            }
            // The third field is true while a cursor remains, meaning more of the outbox is left
            // to scan.
            return BusinessOutboxReplayResult(delivered, released, replayCursor != null)
        } finally {
            replayInProgress.set(false)
        }
    }

    private companion object {
        const val TAG = "BusinessMessageManager"
    }
}
