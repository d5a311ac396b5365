/*
 * Keeps a per-shop persistent outbox of outgoing sync events and inbox of incoming ones in the
 * Room database, and runs every write through inShopTransaction so that the shop scope is checked
 * again inside the transaction. Outgoing events are enqueued idempotently by eventId and paged for
 * delivery. Peer and backend acknowledgements or rejections move them between PENDING,
 * BACKEND_REPORTED, REPLICATED, COMPLETED and NEEDS_REVIEW, and rejections are stored encoded in
 * last_error. Incoming events are reserved under a lease and then marked processed, failed or
 * rejected with that lease token, after a recovery that runs once per process for each database
 * and scope. Compaction and inbox history trimming run in the background on ledgerMaintenance, and
 * every caller passes a token whose shopId must match the shop it names.
 */
package com.selvero.xyxpos.core.data.sync

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import java.util.WeakHashMap
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicLong

/**
 * 局域网同步事件账本：按店铺作用域读写持久 Outbox 与 Inbox。
 */
object SyncEventLedger {
    val lastCleanupAt = AtomicLong(0L)

    /**
     * Runs background maintenance jobs, namely outbox compaction and inbox history trimming, on an
     * IO scope with a SupervisorJob, so one failed job does not cancel the scope's other jobs.
     */
    val ledgerMaintenance = Logger(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("SyncEventLedgerMaintenance")),
    )

    /** Inbox lease recovery done in this process, by database and shop scope. */
    val inboxProcessRecovery = WeakHashMap<CoreRoomDatabase, MutableMap<ShopDataScopeToken, RecoveryState>>()

    /** Logs a failed cache step with its name and shop scope; the other steps still run. */
    fun recordStep(token: ShopDataScopeToken?, name: String, error: Throwable) {
        CoreLogger.e("SyncEventLedger", "cache step failed step=$name token=$token", error)
    }

    /**
     * Records peerSn's acknowledgement of entity with the same DAO call as markPeerAcknowledged,
     * but checks both the token and the caller's requireScopeUnchanged at every step and commits
     * inside ShopDataScope.withUnchanged.
     */
    fun completeSnapshotPeerDelivery(
        database: CoreRoomDatabase,
        entity: SyncOutboxEntity,
        peerSn: String,
        token: ShopDataScopeToken,
        requireScopeUnchanged: () -> Unit,
    ) {
        val shopId = entity.shopId
        // The entity must belong to the token's shop; a mismatch throws IllegalArgumentException
        // before any database work.
        require(shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        requireScopeUnchanged()
        requireValidScope(shopId)
        // 先打开可写数据库，再复核作用域后开启事务
        database.openHelper.writableDatabase
        ShopDataScope.requireUnchanged(token)
        requireScopeUnchanged()
        database.beginTransaction()
        // Set once the block has committed and ended the transaction, so finally does not end it a
        // second time; if anything throws earlier, finally ends it without
        // setTransactionSuccessful and the write rolls back.
        var transactionEnded = false
        try {
            ShopDataScope.requireUnchanged(token)
            requireScopeUnchanged()
            // The acknowledgement is written only while withUnchanged holds the token, after the
            // checks done outside and at the start of the transaction.
            ShopDataScope.withUnchanged(token) {
                requireScopeUnchanged()
                database.syncLedgerDao().markPeerDeliveryAcknowledgedAtomically(
                    entity.shopId,
                    entity.eventId,
                    peerSn,
                    System.currentTimeMillis(),
                )
                // Committing and ending here, inside withUnchanged, means the write becomes
                // visible only while the scope is still confirmed unchanged.
                database.setTransactionSuccessful()
                database.endTransaction()
                transactionEnded = true
            }
        } finally {
            if (!transactionEnded) {
                database.endTransaction()
            }
        }
    }

    /**
     * Inserts a PENDING outbox row. When eventId already exists, the call is accepted only if the
     * stored row has the same shop, source, type, aggregate, payload and normalized targets;
     * otherwise it throws once the transaction has returned.
     */
    fun enqueueOutgoing(
        database: CoreRoomDatabase,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
        aggregateId: String,
        payloadJson: String,
        targetSns: Collection<String>,
        backendRequired: Boolean,
        expectedShopToken: ShopDataScopeToken,
        requireScopeUnchanged: () -> Unit = {},
        activateExisting: Boolean = false,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        requireScopeUnchanged()
        requireValidScope(shopId)
        require(eventId.isNotBlank()) { "同步事件缺少 eventId" }
        // Targets are trimmed first, so " A" and "A" count as the same node in the duplicate check
        // below.
        val normalizedTargets = targetSns.map { it.trim() }
        // Each target must be non-blank, at most 256 characters and free of control characters,
        // otherwise the call throws before any database access.
        require(
            normalizedTargets.all { target ->
                target.isNotBlank() && target.length <= 256 && target.none { it.isISOControl() }
            },
        ) { "同步事件包含无效目标节点" }
        require(
            normalizedTargets.distinct().size == normalizedTargets.size,
        ) { "同步事件包含重复目标节点" }
        // One timestamp serves as next_retry_at, created_at and updated_at, so a newly inserted
        // row is due for delivery at once.
        val timestamp = System.currentTimeMillis()
        var conflictMessage: String? = null
        var conflictErrorCode = "OUTBOX_EVENT_ID_COLLISION"
        var existingEvent: SyncOutboxEntity? = null
        var conflictPersistedState: String? = null
        inShopTransaction(database, expectedShopToken, requireScopeUnchanged) {
            val dao = database.syncLedgerDao()
            // toJsonArray sorts and de-duplicates, so the stored targets and the identity
            // comparison below do not depend on caller order: [B, A] and [A, B] both give
            // ["A","B"].
            val targetSnsJson = toJsonArray(normalizedTargets)
            // An empty target list stores peer_acknowledged as true. A -1 insert result is treated
            // as an existing row holding this eventId.
            val inserted = dao.enqueueOutbox(
                SyncOutboxEntity(
                    eventId,
                    shopId,
                    sourceSn,
                    eventType,
                    aggregateId,
                    payloadJson,
                    targetSnsJson,
                    "[]",
                    normalizedTargets.isEmpty(),
                    backendRequired,
                    false,
                    SyncOutboxState.PENDING.name,
                    0,
                    timestamp,
                    null,
                    timestamp,
                    timestamp,
                ),
            ) != -1L
            if (!inserted) {
                val existing = dao.getOutbox(eventId)
                existingEvent = existing
                // A missing row counts as a different identity and so as a conflict. sourceSn and
                // payloadJson must match exactly, with no normalization.
                val sameIdentity = existing != null &&
                    existing.shopId == shopId &&
                    existing.sourceSn == sourceSn &&
                    existing.eventType == eventType &&
                    existing.aggregateId == aggregateId &&
                    existing.payloadJson == payloadJson &&
                    existing.targetSnsJson == targetSnsJson
                if (!sameIdentity) {
                    conflictMessage = "同一同步事件编号已绑定不同内容"
                    // The stored state is reported only for a row in the same shop; a row of
                    // another shop leaves it null.
                    conflictPersistedState = existing
                        ?.takeIf { it.shopId == shopId }
                        ?.state
                    // For a same-shop row whose last_error decodes to rejections ending in
                    // errorCode X, X is used and an IllegalStateException follows. Decode
                    // failures, blank codes, no lastError, a missing row or another shop's row
                    // keep OUTBOX_EVENT_ID_COLLISION.
                    conflictErrorCode = existing
                        ?.takeIf { it.shopId == shopId && it.lastError != null }
                        ?.let { current ->
                            runCatching {
                                decodeFailClosed(current.updatedAt, current.state, current.lastError)
                                    .lastOrNull()?.errorCode
                            }.getOrNull()
                        }
                        ?.takeIf { it.isNotBlank() }
                        ?: "OUTBOX_EVENT_ID_COLLISION"
                } else if (activateExisting && backendRequired && existing?.backendRequired == false) {
                    dao.activateRequiredDeliveries(shopId, eventId, backendRequired, timestamp)
                }
            }
        }
        // The conflict is raised only after inShopTransaction has returned; the conflict path
        // writes nothing, so there is nothing to roll back.
        conflictMessage?.let { message ->
            RxJavaPlugins.diagnosticOrNull("outbox_identity_collision") {
                "message=$message shopId=$shopId sourceSn=$sourceSn existingState=$conflictPersistedState " +
                    "existing=${existingEvent?.eventType}/${existingEvent?.aggregateId} " +
                    "incoming=$eventType/$aggregateId/${payloadJson.length}/$normalizedTargets/$backendRequired"
            }
            // Only the default collision code yields SyncOutboxIdentityConflictException, so
            // callers can tell a plain id clash from one against a row that already failed with
            // its own code.
            throw if (conflictErrorCode == "OUTBOX_EVENT_ID_COLLISION") {
                SyncOutboxIdentityConflictException(message)
            } else {
                IllegalStateException(message)
            }
        }
        // Compaction is queued only for event types listed in SyncOutboxConflationPolicy.types.
        if (eventType.requestsPersistentOutboxCompaction) {
            requestOutgoingCompaction(database, expectedShopToken)
        }
    }

    /**
     * 判断 peerSn 是否仍需确认该事件；记录缺失、不属于当前店铺或投递状态无法校验时按仍需确认处理。
     */
    fun hasPendingMessageAcknowledgement(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String,
    ): Boolean {
        // Blank ids give false without a read. A same-shop record gives false when it is
        // COMPLETED, when its peer delivery is already satisfied, or when peerSn is a target that
        // has already acknowledged.
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (eventId.isBlank() || peerSn.isBlank()) return false
        val current = database.syncLedgerDao().getOutbox(eventId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (current != null && current.shopId == expectedShopToken.shopId) {
            if (current.state == "COMPLETED") return false
            // A validation failure is swallowed and falls through to true.
            val delivery = runCatching { RxJavaPlugins.validate(current) }.getOrNull()
            if (delivery != null) {
                if (delivery.peerDeliverySatisfied) return false
                // Example: targets {A, B} and acknowledged {A} give false for A and true for B; a
                // peer that is not a target falls through to true.
                if (peerSn in delivery.targetSns) {
                    return peerSn !in delivery.acknowledgedSns
                }
            }
        }
        return true
    }

    fun reserveIncomingWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        sourceShopId: Long,
        sourceSn: String,
        eventType: String,
    ): SyncInboxLeaseReservation {
        // The inbox row is keyed to the token's shop, so a mismatched sourceShopId throws before
        // recovery or reservation.
        require(sourceShopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(eventId.isNotBlank()) { "持久同步 Inbox 缺少 eventId" }
        require(sourceSn.isNotBlank()) { "持久同步 Inbox 缺少来源设备" }
        require(eventType.isNotBlank()) { "持久同步 Inbox 缺少事件类型" }
        // Recovery runs before the first reservation in this process for this database and scope,
        // so inbox rows left running by an earlier process are marked failed first.
        ensureRecoveredInbox(database, expectedShopToken, sourceShopId)
        val result = inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().reserveInboxWithLease(
                shopId = sourceShopId,
                eventId = eventId,
                sourceSn = sourceSn,
                eventType = eventType,
            )
        }
        // History trimming is queued after the reservation commits; its outcome does not affect
        // the reservation returned.
        ledgerMaintenance.launch(
            "inbox-history",
            Pair(database, expectedShopToken),
            { ShopDataScope.requireUnchanged(expectedShopToken) },
            {
                "inbox-history eventId=$eventId token=$expectedShopToken sourceSn=$sourceSn " +
                    "eventType=$eventType reservation=$result"
            },
            { database.syncLedgerDao().trimInboxHistory(expectedShopToken.shopId) },
        )
        // The scope is checked once more so that a reservation made while the shop changed is not
        // handed back.
        ShopDataScope.requireUnchanged(expectedShopToken)
        return result
    }

    fun markIncomingProcessedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseToken: Long,
    ): Boolean {
        // A blank eventId returns false before the shop check or any database access.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        // leaseToken is passed to the DAO and its Boolean is returned unchanged, so the result
        // depends on the lease currently held on that inbox row.
        return inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxProcessedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseToken = leaseToken,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun markIncomingFailedWithLease(
        shopId: Long,
        leaseToken: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        error: String,
    ): Boolean {
        // As with the processed case, a blank eventId gives false, and otherwise the DAO's
        // lease-checked result is returned.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxFailedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseToken = leaseToken,
                error = error,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun markIncomingRejectedWithLease(
        shopId: Long,
        leaseToken: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        error: String?,
    ): Boolean {
        // Same lease-checked flow as the failed case, except that error may be null here.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxRejectedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseToken = leaseToken,
                error = error,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    fun outgoing(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
    ): SyncOutboxEntity? {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        // A blank eventId, no row, or a row owned by another shop all give null.
        val entity = if (eventId.isBlank()) null else database.syncLedgerDao().getOutbox(eventId)
            ?.takeIf { it.shopId == shopId }
        ShopDataScope.requireUnchanged(expectedShopToken)
        return entity
    }

    /**
     * 按 next_retry_at、updated_at、created_at、event_id 顺序分页读取待投递的订单同步任务事件，
     * excluding 为上一页最后一条。
     */
    fun pendingOutgoingByEventType(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        excluding: SyncOutboxEntity?,
        now: Long,
    ): ArrayList<SyncOutboxEntity> {
        // This page query is fixed to one event type, and only that type's pending rows are
        // returned.
        val eventType = "ORDER_SYNC_TASK_OUTBOX"
        require(eventType.isNotBlank()) { "同步事件类型为空" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        val scopeShopId = expectedShopToken.shopId
        // With no previous page these fallbacks fill the keyset placeholders, but parameter 5 is
        // then NULL, so "? IS NULL" admits every row.
        val afterNextRetryAt = excluding?.nextRetryAt ?: Long.MIN_VALUE
        val afterUpdatedAt = excluding?.updatedAt ?: Long.MIN_VALUE
        val afterCreatedAt = excluding?.createdAt ?: Long.MIN_VALUE
        val afterEventId = excluding?.eventId
        // The page size evaluates to 2.
        val limit = 2.coerceIn(1, 1000)
        // 16 is the number of ? placeholders bound below, in order.
        val query = RoomSQLiteQuery.acquire(
            "\n        SELECT * FROM sync_outbox_event\n" +
                "        WHERE shop_id = ?\n" +
                "          AND event_type = ?\n" +
                "          AND peer_acknowledged = 0\n" +
                "          AND ((state NOT IN ('NEEDS_REVIEW', 'COMPLETED') AND next_retry_at <= ?)\n" +
                "            OR (? AND state = 'NEEDS_REVIEW'))\n" +
                "          AND (\n" +
                "            ? IS NULL OR\n" +
                "            next_retry_at > ? OR\n" +
                "            (next_retry_at = ? AND updated_at > ?) OR\n" +
                "            (next_retry_at = ? AND updated_at = ?\n" +
                "                AND created_at > ?) OR\n" +
                "            (next_retry_at = ? AND updated_at = ?\n" +
                "                AND created_at = ? AND event_id > ?)\n" +
                "          )\n" +
                "        ORDER BY next_retry_at, updated_at, created_at, event_id\n" +
                "        LIMIT ?\n" +
                "        ",
            16,
        )
        query.bindLong(1, scopeShopId)
        query.bindString(2, eventType)
        query.bindLong(3, now)
        // 同时返回 NEEDS_REVIEW 状态的事件
        query.bindLong(4, 1)
        if (afterEventId == null) {
            query.bindNull(5)
        } else {
            query.bindString(5, afterEventId)
        }
        // Placeholders 6 to 15 repeat the previous row's sort key, so only later rows match: after
        // (100, 5, 3, "e1") a row (100, 5, 3, "e2") qualifies but (100, 5, 2, "e9") does not.
        query.bindLong(6, afterNextRetryAt)
        query.bindLong(7, afterNextRetryAt)
        query.bindLong(8, afterUpdatedAt)
        query.bindLong(9, afterNextRetryAt)
        query.bindLong(10, afterUpdatedAt)
        query.bindLong(11, afterCreatedAt)
        query.bindLong(12, afterNextRetryAt)
        query.bindLong(13, afterUpdatedAt)
        query.bindLong(14, afterCreatedAt)
        if (afterEventId == null) {
            query.bindNull(15)
        } else {
            query.bindString(15, afterEventId)
        }
        query.bindLong(16, limit.toLong())
        // Room's check that this blocking cursor read is not made inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val cursor = database.query(query, null)
        val result: ArrayList<SyncOutboxEntity>
        try {
            val eventIdIndex = getColumnIndexOrThrow(cursor, "event_id")
            val shopIdIndex = getColumnIndexOrThrow(cursor, "shop_id")
            val sourceSnIndex = getColumnIndexOrThrow(cursor, "source_sn")
            val eventTypeIndex = getColumnIndexOrThrow(cursor, "event_type")
            val aggregateIdIndex = getColumnIndexOrThrow(cursor, "aggregate_id")
            val payloadJsonIndex = getColumnIndexOrThrow(cursor, "payload_json")
            val targetSnsJsonIndex = getColumnIndexOrThrow(cursor, "target_sns_json")
            val acknowledgedSnsJsonIndex = getColumnIndexOrThrow(cursor, "acknowledged_sns_json")
            val peerAcknowledgedIndex = getColumnIndexOrThrow(cursor, "peer_acknowledged")
            val backendRequiredIndex = getColumnIndexOrThrow(cursor, "backend_required")
            val backendAcknowledgedIndex = getColumnIndexOrThrow(cursor, "backend_acknowledged")
            val stateIndex = getColumnIndexOrThrow(cursor, "state")
            val retryCountIndex = getColumnIndexOrThrow(cursor, "retry_count")
            val nextRetryAtIndex = getColumnIndexOrThrow(cursor, "next_retry_at")
            val lastErrorIndex = getColumnIndexOrThrow(cursor, "last_error")
            val createdAtIndex = getColumnIndexOrThrow(cursor, "created_at")
            val updatedAtIndex = getColumnIndexOrThrow(cursor, "updated_at")
            result = ArrayList(cursor.count)
            while (cursor.moveToNext()) {
                // Columns are read in the same constructor order that enqueueOutgoing uses to
                // write them.
                result.add(
                    SyncOutboxEntity(
                        cursor.getString(eventIdIndex),
                        cursor.getLong(shopIdIndex),
                        cursor.getString(sourceSnIndex),
                        cursor.getString(eventTypeIndex),
                        cursor.getString(aggregateIdIndex),
                        cursor.getString(payloadJsonIndex),
                        cursor.getString(targetSnsJsonIndex),
                        cursor.getString(acknowledgedSnsJsonIndex),
                        cursor.getInt(peerAcknowledgedIndex) != 0,
                        cursor.getInt(backendRequiredIndex) != 0,
                        cursor.getInt(backendAcknowledgedIndex) != 0,
                        cursor.getString(stateIndex),
                        cursor.getInt(retryCountIndex),
                        cursor.getLong(nextRetryAtIndex),
                        cursor.getString(lastErrorIndex),
                        cursor.getLong(createdAtIndex),
                        cursor.getLong(updatedAtIndex),
                    ),
                )
            }
        } finally {
            // The cursor and the pooled query are released even when a column lookup throws.
            cursor.close()
            query.release()
        }
        // Checked after the read, so a page read while the scope changed is not returned.
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (eventType.requestsPersistentOutboxCompaction) {
            requestOutgoingCompaction(database, expectedShopToken)
        }
        return result
    }

    /**
     * 投递状态无法解析的 Outbox 记为本地拒绝并隔离。
     */
    fun quarantineOutboxIntegrityFailure(
        dao: SyncLedgerDao,
        event: SyncOutboxEntity,
        error: Throwable,
        now: Long,
    ) {
        // The __local_outbox__ marker makes rejectedTargetSns treat every unacknowledged target as
        // rejected; the full stack trace becomes the rejection message.
        val failure = encode(
            listOf(
                SyncOutboxTargetRejection(
                    now,
                    "__local_outbox__",
                    "OUTBOX_DELIVERY_STATE_CORRUPT",
                    error.stackTraceToString(),
                ),
            ),
        )
        CoreLogger.e(
            "SyncEventLedger",
            "原Outbox投递状态损坏 errorCode=OUTBOX_DELIVERY_STATE_CORRUPT event=$event",
            error,
        )
        // The encoded failure and now are written for this event within its own shop.
        dao.quarantineOutbox(event.shopId, now, event.eventId, failure)
    }

    /**
     * Same acknowledgement write as completeSnapshotPeerDelivery, but guarded only by the token
     * and the shop id check.
     */
    fun markPeerAcknowledged(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markPeerDeliveryAcknowledgedAtomically(
                shopId,
                eventId,
                peerSn,
                System.currentTimeMillis(),
            )
        }
    }

    internal fun supersedePeerDelivery(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        older: SyncOutboxEntity,
        newer: SyncOutboxEntity,
        requireScopeUnchanged: () -> Unit,
    ): Boolean {
        val shopId = token.shopId
        // Both events must be in the token's shop and be two distinct events, otherwise
        // IllegalArgumentException.
        require(
            older.shopId == shopId &&
                newer.shopId == shopId &&
                older.eventId != newer.eventId,
        )
        // If either event yields no descriptor, no handover happens; each descriptor is built with
        // that event's commit order from SyncOutboxCompactor.
        val olderDescriptor = SyncOutboxProjectionCache.describe(
            database,
            older,
            SyncOutboxCompactor.commitOrder(database, older.eventId),
        ) ?: return false
        val newerDescriptor = SyncOutboxProjectionCache.describe(
            database,
            newer,
            SyncOutboxCompactor.commitOrder(database, newer.eventId),
        ) ?: return false
        // The newer event must cover the older one under SyncOutboxConflationPolicy before any
        // duty moves.
        if (!SyncOutboxConflationPolicy.covers(newerDescriptor, olderDescriptor)) {
            return false
        }
        val oldDelivery = RxJavaPlugins.validate(older)
        val newDelivery = RxJavaPlugins.validate(newer)
        // Events under review or carrying terminal rejections are left as they are.
        if (
            older.state == "NEEDS_REVIEW" ||
            newer.state == "NEEDS_REVIEW" ||
            oldDelivery.terminalRejections.isNotEmpty() ||
            newDelivery.terminalRejections.isNotEmpty()
        ) {
            return false
        }
        // Only targets that have not yet acknowledged the older event move over: targets {A, B}
        // with acknowledged {A} hand over {B}.
        val oldPeerTargets = oldDelivery.targetSns - oldDelivery.acknowledgedSns
        // The DAO decides atomically whether the transfer happens; its Boolean is logged and
        // returned.
        val transferred = inShopTransaction(database, token, requireScopeUnchanged) {
            database.syncLedgerDao().supersedePeerDeliveryAtomically(
                older,
                newer,
                newDelivery,
                oldPeerTargets,
                token.shopId,
            )
        }
        if (transferred) {
            CoreLogger.i(
                "SyncEventLedger",
                "Outbox设备责任已移交 targets=$oldPeerTargets old=$older replacement=$newer",
            )
        }
        return transferred
    }

    fun updateDeliveryState(
        dao: SyncLedgerDao,
        entity: SyncOutboxEntity,
        acknowledgedSns: Set<String>,
        rejectedDeliveries: List<SyncOutboxTargetRejection>,
        now: Long = System.currentTimeMillis(),
    ) {
        // A malformed target JSON throws IllegalArgumentException from toStringSet before anything
        // is written.
        val targets = toStringSet(entity.targetSnsJson)
        val rejectedTargets = rejectedDeliveries.mapTo(mutableSetOf(), SyncOutboxTargetRejection::targetSn)
        val remainingTargets = targets - acknowledgedSns - rejectedTargets
        // An empty target set never counts as satisfied here.
        val peerDeliverySatisfied =
            targets.isNotEmpty() && acknowledgedSns.containsAll(targets)
        // Any rejection wins, then full peer delivery. Example: targets {A, B} and acknowledged
        // {A, B} give COMPLETED when the backend is not required or has acknowledged, and
        // REPLICATED otherwise; acknowledged {A} gives BACKEND_REPORTED or PENDING.
        val state = when {
            rejectedDeliveries.isNotEmpty() -> SyncOutboxState.NEEDS_REVIEW
            peerDeliverySatisfied && (!entity.backendRequired || entity.backendAcknowledged) -> SyncOutboxState.COMPLETED
            peerDeliverySatisfied -> SyncOutboxState.REPLICATED
            entity.backendAcknowledged -> SyncOutboxState.BACKEND_REPORTED
            else -> SyncOutboxState.PENDING
        }
        // next_retry_at becomes Long.MAX_VALUE once no target is left unacknowledged and
        // unrejected, which keeps the row out of the next_retry_at <= now page query; otherwise it
        // becomes 0, making the row due at once.
        dao.updateOutboxDeliveryState(
            entity.eventId,
            entity.shopId,
            toJsonArray(acknowledgedSns),
            peerDeliverySatisfied,
            state.name,
            if (remainingTargets.isEmpty()) Long.MAX_VALUE else 0L,
            if (rejectedDeliveries.isEmpty()) null else encode(rejectedDeliveries),
            now,
        )
    }

    /**
     * 返回被拒绝的目标节点；本地 Outbox 被拒绝时返回全部未确认目标。
     */
    fun rejectedTargetSns(entity: SyncOutboxEntity): Set<String> {
        val acknowledgedSnsJson = entity.acknowledgedSnsJson
        val targetSnsJson = entity.targetSnsJson
        val state = entity.state
        // Rejections come from last_error; the row's state and updatedAt are passed along to the
        // decoder.
        val rejections = decodeFailClosed(entity.updatedAt, state, entity.lastError)
        val result = rejections.mapTo(mutableSetOf(), SyncOutboxTargetRejection::targetSn)
        // Example: targets [A, B, C], acknowledged [A] and a local rejection give {B, C}.
        if ("__local_outbox__" in result) {
            return toStringSet(targetSnsJson) - toStringSet(acknowledgedSnsJson)
        }
        // NEEDS_REVIEW 但没有拒绝记录时，所有未确认目标都视为被拒绝。
        if (result.isEmpty() && state == "NEEDS_REVIEW") {
            return toStringSet(targetSnsJson) - toStringSet(acknowledgedSnsJson)
        }
        return result
    }

    fun markOutgoingTargetRejected(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        peerSn: String,
        errorCode: String,
        error: String,
    ) {
        // The rejection is recorded per target inside one transaction; blank peerSn is refused
        // beforehand.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(peerSn.isNotBlank()) { "同步拒绝缺少目标节点" }
        inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markOutgoingDeliveryTargetRejectedAtomically(
                eventId,
                shopId,
                peerSn,
                errorCode,
                error,
                System.currentTimeMillis(),
            )
        }
    }

    fun markOutgoingNeedsReview(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        errorCode: String,
        error: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        val now = System.currentTimeMillis()
        // A blank errorCode is stored as OUTBOX_INVALID, and the rejection is marked with
        // __local_outbox__ so it applies to every unacknowledged target.
        val rejection = encode(
            listOf(
                SyncOutboxTargetRejection(
                    now,
                    "__local_outbox__",
                    errorCode.ifBlank { "OUTBOX_INVALID" },
                    error,
                ),
            ),
        )
        inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markOutgoingNeedsReviewAtomically(eventId, shopId, rejection, now)
        }
    }

    fun markBackendAcknowledged(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        // The acknowledgement time is taken inside the transaction.
        inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().markBackendAcknowledgedAtomically(
                eventId,
                shopId,
                System.currentTimeMillis(),
            )
        }
    }

    fun scheduleOutgoingRetry(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        // now is captured before the transaction and passed to the DAO, which computes the retry.
        val now = System.currentTimeMillis()
        inShopTransaction(database, expectedShopToken, {}) {
            database.syncLedgerDao().scheduleOutboxRetry(eventId, shopId, now)
        }
    }

    fun retargetPendingCommand(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        targetSn: String,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(targetSn.isNotBlank()) { "命令重定向缺少 leader 节点" }
        // Set inside the transaction and returned as the DAO reported it; false when the DAO
        // retargeted nothing.
        var retargeted = false
        inShopTransaction(database, expectedShopToken, {}) {
            retargeted = database.syncLedgerDao().retargetPendingCommandAtomically(
                eventId,
                shopId,
                targetSn,
            )
        }
        return retargeted
    }

    fun retireOutgoingSuperseded(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        expectedEventType: String,
        expectedAggregateId: String,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(eventId.isNotBlank()) { "被取代的同步事件缺少 eventId" }
        require(expectedEventType.isNotBlank()) { "被取代的同步事件缺少类型" }
        require(expectedAggregateId.isNotBlank()) { "被取代的同步事件缺少聚合标识" }
        // True only when the DAO retired a row matching this id, shop, type and aggregate.
        var retired = false
        inShopTransaction(database, expectedShopToken, {}) {
            retired = database.syncLedgerDao().retireOutgoingSupersededAtomically(
                eventId,
                shopId,
                expectedEventType,
                expectedAggregateId,
            )
        }
        return retired
    }

    /**
     * Used by the outbox paths: zero or negative ids throw IllegalArgumentException, then
     * ShopDataScope checks the id itself.
     */
    fun requireValidScope(shopId: Long) {
        require(shopId > 0L) { "同步事件缺少有效店铺编号" }
        ShopDataScope.requireUnchanged(shopId)
    }

    /**
     * 每个数据库与店铺作用域在进程内只恢复一次 Inbox 租约。
     */
    private fun ensureRecoveredInbox(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
    ) {
        require(expectedShopToken.shopId > 0L)
        val recoveries = inboxProcessRecovery
        // The map lock is held only long enough to find or create the state, so recoveries of
        // different scopes do not wait on each other.
        val recoveryState = synchronized(recoveries) {
            recoveries.getOrPut(database) { LinkedHashMap() }
                .getOrPut(expectedShopToken) { RecoveryState() }
        }
        // The per-scope lock is held through the transaction, so concurrent callers for the same
        // scope wait until recovery has finished.
        synchronized(recoveryState) {
            if (!recoveryState.ready) {
                inShopTransaction(database, expectedShopToken, {}) {
                    database.syncLedgerDao().markRunningInboxFailed(shopId, System.currentTimeMillis())
                }
                // ready is set only after the transaction returns, so a failed recovery is tried
                // again on the next call.
                recoveryState.ready = true
            }
        }
    }

    fun requestOutgoingCompaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // Compaction runs in the background and checks the token before running; the compactor
        // receives the same check.
        ledgerMaintenance.launch(
            Pair("outbox-compaction", database),
            token,
            { ShopDataScope.requireUnchanged(token) },
            { "outbox-compaction token=$token" },
            { SyncOutboxCompactor.run(database, token) { ShopDataScope.requireUnchanged(token) } },
        )
    }

    private val String?.requestsPersistentOutboxCompaction: Boolean
        get() = this in SyncOutboxConflationPolicy.types

    /**
     * 在店铺作用域保持不变的前提下于一个 Room 事务内执行 block。
     */
    private fun <T> inShopTransaction(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        requireScopeUnchanged: () -> Unit,
        block: () -> T,
    ): T = CoreAppUpdateBusinessWork.track(
        "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}",
    ) {
        // Room rolls the transaction back if block or either scope check throws, and the exception
        // reaches the caller.
        database.runInTransaction(
            Callable {
                ShopDataScope.requireUnchanged(expectedShopToken)
                requireScopeUnchanged()
                block()
            },
        )
    }

    /** 去重、排序后写成 JSON 数组。 */
    fun toJsonArray(values: Collection<String>): String {
        // Blank values are dropped but kept values are not trimmed: ["b", " ", "a", "b"] gives
        // ["a","b"].
        val array = JSONArray()
        values.asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .forEach { value -> array.put(value) }
        return array.toString()
    }

    fun toStringSet(json: String): Set<String> {
        // Malformed JSON is rethrown as IllegalArgumentException with the parse error as its
        // cause.
        val array = runCatching { JSONArray(json) }
            .getOrElse { error -> throw IllegalArgumentException("同步目标状态 JSON 损坏", error) }
        return buildSet {
            for (index in 0 until array.length()) {
                // Entries are trimmed and duplicates collapse in the set; an entry that trims to
                // blank throws.
                val value = array.optString(index).trim()
                require(value.isNotBlank()) { "同步目标状态包含空节点" }
                add(value)
            }
        }
    }
}
