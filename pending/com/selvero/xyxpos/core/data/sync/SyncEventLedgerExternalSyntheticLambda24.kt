/*
 * Bundles two deferred jobs on CoreRoomDatabase, picked by constructor. Mode 0 re-routes a
 * pending, peer-only order snapshot in the sync outbox to a new set of target devices; it returns
 * false when the row is missing, describes another fact or is not such a snapshot, and true
 * otherwise, even when nothing had to change. Mode 1 runs the supplied writer in a database
 * transaction and only afterwards merges the earlier, written and current staff login sessions
 * into StaffLoginSessionRegistry under its lock.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.sync.order.OrderSyncCommandId
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.StaffLoginRegistryMemorySnapshot
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitorExternalSyntheticLambda13
import org.json.JSONObject

class SyncEventLedgerExternalSyntheticLambda24 : () -> Any {
    val kind: Int
    val database: CoreRoomDatabase
    val eventIdOrWriter: Any
    val shopIdOrGeneration: Long
    val sourceSnOrScopeToken: Any
    val payloadOrSourceSnapshot: Any
    val targetSnsOrInitialSnapshot: Any
    val flag: Boolean

    constructor(
        database: CoreRoomDatabase,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        payloadJson: String,
        targetSns: Set<String>,
        clearAcknowledged: Boolean,
    ) {
        kind = 0
        this.database = database
        eventIdOrWriter = eventId
        shopIdOrGeneration = shopId
        sourceSnOrScopeToken = sourceSn
        payloadOrSourceSnapshot = payloadJson
        targetSnsOrInitialSnapshot = targetSns
        flag = clearAcknowledged
    }

    constructor(
        database: CoreRoomDatabase,
        writer: () -> Unit,
        scopeToken: ShopDataScopeToken,
        sourceSnapshot: StaffLoginRegistryMemorySnapshot,
        generation: Long,
        initialSnapshot: StaffLoginRegistryMemorySnapshot,
        restoreTrustedSource: Boolean,
    ) {
        kind = 1
        this.database = database
        eventIdOrWriter = writer
        sourceSnOrScopeToken = scopeToken
        payloadOrSourceSnapshot = sourceSnapshot
        shopIdOrGeneration = generation
        targetSnsOrInitialSnapshot = initialSnapshot
        flag = restoreTrustedSource
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val eventId = eventIdOrWriter as String
                val shopId = shopIdOrGeneration
                val sourceSn = sourceSnOrScopeToken as String
                val payloadJson = payloadOrSourceSnapshot as String
                val targetSns = targetSnsOrInitialSnapshot as Set<String>
                val clearAcknowledged = flag
                val dao = database.syncLedgerDao()
                // A missing row yields false without touching the database.
                val outbox = dao.getOutbox(eventId) ?: return false
                val storedPayload = outbox.payloadJson
                val storedSourceSn = outbox.sourceSn
                val storedShopId = outbox.shopId
                // A matching event id is not enough: the stored shop, source device and payload
                // business fact must also match, or the request is refused with false.
                if (storedShopId != shopId || storedSourceSn != sourceSn ||
                    !SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(storedPayload, payloadJson)
                ) {
                    return false
                }
                // Supplies the current targets, acknowledgements and terminal rejections that the
                // reconciliation below compares and rewrites.
                val state = RxJavaPlugins.validate(outbox)
                val currentTargets = state.targetSns
                val storedEventId = outbox.eventId
                // Only a pending, peer-only order snapshot whose payload belongs to this outbox row is re-routed.
                val isOrderSnapshot =
                    if (outbox.eventType == "ORDER_SYNC_TASK_OUTBOX" && !outbox.backendRequired &&
                        outbox.state != "COMPLETED" && !outbox.peerAcknowledged
                    ) {
                        // A payload that is not valid JSON becomes null and so disqualifies the
                        // row.
                        val task = runCatching { JSONObject(storedPayload) }.getOrNull()
                        if (task != null && task.optString("taskType") == "order_sync" &&
                            task.optString("commandId") == storedEventId &&
                            task.optString("sourceSn") == storedSourceSn
                        ) {
                            val order = task.optJSONObject("order")
                            // optLong returns 0 for a missing deptId, so requiring a positive shop
                            // id stops a payload without deptId from matching shop 0.
                            if (order != null && order.optLong("deptId") == storedShopId &&
                                order.optString("id") == outbox.aggregateId && storedShopId > 0L
                            ) {
                                // The command id parsed from the payload must equal the event id;
                                // a parse failure counts as a mismatch.
                                runCatching {
                                    OrderSyncCommandId.fromJson(storedPayload) == storedEventId
                                }.getOrDefault(false)
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                if (!isOrderSnapshot) {
                    return false
                }
                // Rewrites only when the route changed or terminal rejections exist, which are
                // cleared by passing an empty list. Example: targets {A,B} becoming {B,C} with A
                // and B acknowledged keeps only B acknowledged, or none when clearAcknowledged is
                // set.
                if (currentTargets != targetSns || state.terminalRejections.isNotEmpty()) {
                    val now = System.currentTimeMillis()
                    // The copy carries the new targets JSON, so the delivery state is computed
                    // against the same route just written to the targets column.
                    val updated = outbox.copy(targetSnsJson = SyncEventLedger.toJsonArray(targetSns))
                    dao.updateOutboxTargets(shopId, now, eventId, updated.targetSnsJson)
                    SyncEventLedger.updateDeliveryState(
                        dao,
                        updated,
                        if (clearAcknowledged) emptySet() else state.acknowledgedSns.intersect(targetSns),
                        emptyList(),
                        now,
                    )
                    val lastError = outbox.lastError
                    CoreLogger.i(
                        "SyncEventLedger",
                        "order snapshot route reconciled eventId=$eventId from=$currentTargets to=$targetSns" +
                            " shopId=$shopId sourceSn=$sourceSn previousRejections=$lastError",
                    )
                }
                // Also true when the route already matched and nothing was written.
                return true
            }
            else -> {
                val writer = eventIdOrWriter as () -> Unit
                val scopeToken = sourceSnOrScopeToken as ShopDataScopeToken
                val sourceSnapshot = payloadOrSourceSnapshot as StaffLoginRegistryMemorySnapshot
                val generation = shopIdOrGeneration
                val initialSnapshot = targetSnsOrInitialSnapshot as StaffLoginRegistryMemorySnapshot
                val restoreTrustedSource = flag
                // The database write commits before memory changes, so a transaction that throws
                // leaves the registry and its generation counter unchanged.
                database.runInTransaction(
                    CoreConnectivityMonitorExternalSyntheticLambda13(writer, database, scopeToken, sourceSnapshot, 7),
                )
                return synchronized(StaffLoginSessionRegistry.registryLock) {
                    // Merge into memory only while no newer initialization has started.
                    if (StaffLoginSessionRegistry.initializationGeneration == generation) {
                        // Registry memory counts only when it was initialized for this token's
                        // shop; otherwise an empty map is used, so another shop's sessions and
                        // tombstones never enter the merge.
                        val scopeTombstones = StaffLoginSessionRegistry.removedSessionIds
                            .takeIf { StaffLoginSessionRegistry.initializedShopId == scopeToken.shopId }
                            ?: emptyMap()
                        val scopeMemory = StaffLoginSessionRegistry.sessionsBySn
                            .takeIf { StaffLoginSessionRegistry.initializedShopId == scopeToken.shopId }
                            ?: emptyMap()
                        // Each merge receives the snapshot taken before the write, the snapshot
                        // written, and the current memory, in that order.
                        val mergedTombstones = StaffLoginSessionRegistry.mergeConcurrentChanges(
                            initialSnapshot.removedSessionIds,
                            sourceSnapshot.removedSessionIds,
                            scopeTombstones,
                        )
                        val mergedMemory = StaffLoginSessionRegistry.mergeConcurrentChanges(
                            initialSnapshot.sessionsBySn,
                            sourceSnapshot.sessionsBySn,
                            scopeMemory,
                        )
                        // Drops any session whose id is in the merged tombstones, so memory never
                        // holds a session that is also recorded as removed.
                        StaffLoginSessionRegistry.sessionsBySn =
                            mergedMemory.filterValues { !mergedTombstones.containsKey(it.sessionId) }
                        StaffLoginSessionRegistry.removedSessionIds = mergedTombstones
                        StaffLoginSessionRegistry.initializedShopId = scopeToken.shopId
                        StaffLoginSessionRegistry.initialized = true
                        // The scope token is recorded as restored only on request; otherwise the
                        // previous restoredScopeToken stays.
                        if (restoreTrustedSource) {
                            StaffLoginSessionRegistry.restoredScopeToken = scopeToken
                        }
                    }
                    // Runs whether or not the merge happened, and as a postfix increment it
                    // returns the value before the bump. Example: a job holding generation 5
                    // merges and moves it to 6; a second job also holding 5 then skips its merge
                    // and moves it to 7.
                    StaffLoginSessionRegistry.initializationGeneration++
                }
            }
        }
    }
}
