/*
 * Guards sync-ledger reads and writes so they act only on the shop that the caller's
 * ShopDataScopeToken names. Most mutating methods follow the same order: they check that the shop
 * id matches the token, check that the scope is unchanged and valid, then run one DAO call inside
 * a Room transaction that re-checks the token before writing. That transaction is wrapped in
 * CoreAppUpdateBusinessWork.track. pendingOutgoing pages through the outbox with a keyset cursor,
 * re-checks the token after reading, and requests compaction. confirmAck marks a peer acknowledged
 * only when the ledger still expects that peer's ACK.
 */
package com.selvero.xyxpos.sync.message

import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.data.sync.SyncOutboxState
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.Callable

internal object PersistentBusinessMessageEventLedger {
    /**
     * Events of this type are filtered out of pendingOutgoing and are rejected by
     * revalidateOutgoing.
     */
    private const val ORDER_SYNC_TASK_OUTBOX = "ORDER_SYNC_TASK_OUTBOX"

    /**
     * Passes straight to SyncEventLedger, with no shop-id or scope check of its own.
     */
    fun hasPendingMessageAcknowledgement(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String
    ): Boolean {
        return SyncEventLedger.hasPendingMessageAcknowledgement(database, expectedShopToken, eventId, peerSn)
    }

    fun markDispatchFailed(
        shopId: Long,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        error: String
    ) {
        // A shop id that differs from the token's shop fails here with IllegalArgumentException,
        // before any database work.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requireValidScope(shopId)
        // The time is read once, before the transaction, and that value is handed to the DAO.
        val now = System.currentTimeMillis()
        // A no-op hook that runs after the work inside the same transaction callable, so its
        // result does not change what the transaction returns.
        val afterWork: () -> Unit = {}
        val work: () -> Unit = {
            database.syncLedgerDao().markDispatchFailed(eventId, shopId, now, error)
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable {
                // The token is checked again inside the transaction, so a shop change between the
                // outer check and the transaction start is caught before the DAO write.
                ShopDataScope.requireUnchanged(expectedShopToken)
                work().also { afterWork() }
            })
        }
    }

    fun pendingOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        limit: Int,
        afterEvent: SyncOutboxEntity?,
        updatedBeforeEpochMs: Long
    ): ArrayList<SyncOutboxEntity> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val shopId = expectedShopToken.shopId
        val now = System.currentTimeMillis()
        // For example, 0 becomes 1 and 5000 becomes 1000, so a page is never empty or unbounded by
        // request.
        val safeLimit = limit.coerceIn(1, 1_000)
        // With no afterEvent, the cursor values are Long.MIN_VALUE and a null id, and the null
        // makes the query's leading IS NULL test match every row, giving the first page.
        val afterNextRetryAt = afterEvent?.nextRetryAt ?: Long.MIN_VALUE
        val afterUpdatedAt = afterEvent?.updatedAt ?: Long.MIN_VALUE
        val afterCreatedAt = afterEvent?.createdAt ?: Long.MIN_VALUE
        val afterEventId = afterEvent?.eventId

        // Keyset pagination over (next_retry_at, updated_at, created_at, event_id) after the given event.
        val query = RoomSQLiteQuery.acquire(
            "\n        SELECT * FROM sync_outbox_event\n        WHERE shop_id = ?\n          AND event_type != ?\n          AND peer_acknowledged = 0\n          AND state != 'COMPLETED'\n          AND (next_retry_at <= ? OR state = 'NEEDS_REVIEW')\n          AND updated_at < ?\n          AND (? IS NULL OR next_retry_at > ?\n            OR (next_retry_at = ? AND updated_at > ?)\n            OR (next_retry_at = ? AND updated_at = ? AND created_at > ?)\n            OR (next_retry_at = ? AND updated_at = ? AND created_at = ? AND event_id > ?))\n        ORDER BY next_retry_at, updated_at, created_at, event_id\n        LIMIT ?\n        ",
            16
        )
        // SQLite positional parameters cannot be reused, so the cursor tuple is bound again for
        // every comparison. For example, after (next 100, updated 50, created 40, id "b"), a row
        // qualifies if next > 100, or next = 100 and updated > 50, and so on down to id > "b".
        query.bindLong(1, shopId)
        query.bindString(2, ORDER_SYNC_TASK_OUTBOX)
        // Rows qualify when their retry time has come, or when the state is NEEDS_REVIEW whatever
        // next_retry_at holds.
        query.bindLong(3, now)
        // Rows updated at or after this moment are left out of the page.
        query.bindLong(4, updatedBeforeEpochMs)
        if (afterEventId == null) {
            query.bindNull(5)
        } else {
            query.bindString(5, afterEventId)
        }
        query.bindLong(6, afterNextRetryAt)
        query.bindLong(7, afterNextRetryAt)
        query.bindLong(8, afterUpdatedAt)
        query.bindLong(9, afterNextRetryAt)
        query.bindLong(10, afterUpdatedAt)
        query.bindLong(11, afterCreatedAt)
        query.bindLong(12, afterNextRetryAt)
        query.bindLong(13, afterUpdatedAt)
        query.bindLong(14, afterCreatedAt)
        // The id goes to both parameter 5 (the IS NULL switch) and parameter 15 (the final
        // tiebreak).
        if (afterEventId == null) {
            query.bindNull(15)
        } else {
            query.bindString(15, afterEventId)
        }
        query.bindLong(16, safeLimit.toLong())
        // Room forbids this blocking read inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val cursor = database.query(query, null)
        val result = try {
            // Each index is looked up by name once, and a missing column throws before any row is
            // read.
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
            val list = ArrayList<SyncOutboxEntity>(cursor.count)
            // Boolean columns are stored as integers, and any nonzero value maps to true.
            while (cursor.moveToNext()) {
                // getString yields null for NULL columns.
                list.add(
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
                        cursor.getLong(updatedAtIndex)
                    )
                )
            }
            list
        } finally {
            // The cursor is closed and the pooled query released even when mapping a row throws.
            cursor.close()
            query.release()
        }
        // The page is returned only if the shop is unchanged after the read. Compaction is
        // requested on every successful page fetch.
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requestOutgoingCompaction(database, expectedShopToken)
        return result
    }

    /**
     * A peer's ACK of the event businessKey (or messageId when there is none): marks that peer's
     * delivery acknowledged. False when no shop is bound or the event awaits no ACK from sourceSn.
     */
    fun confirmAck(db: CoreRoomDatabase, messageId: String, sourceSn: String, businessKey: String?): Boolean {
        // When no shop is bound, nothing is written.
        val token = ShopDataScope.captureTokenOrNull() ?: return false
        val eventId = businessKey ?: messageId
        // A duplicate or unexpected ACK returns false without any write.
        if (!SyncEventLedger.hasPendingMessageAcknowledgement(db, token, eventId, sourceSn)) return false
        SyncEventLedger.markPeerAcknowledged(token.shopId, db, token, eventId, sourceSn)
        return true
    }

    /**
     * An outbox event recorded only for the local ledger (a relay without targets) has no peer
     * left to reach: it is completed, or replicated while its backend report is still due.
     */
    fun markProcessed(database: CoreRoomDatabase, eventId: String, shopId: Long, expectedShopToken: ShopDataScopeToken) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requireValidScope(shopId)
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable<Unit> {
                ShopDataScope.requireUnchanged(expectedShopToken)
                val dao = database.syncLedgerDao()
                // An unknown event id ends the transaction without a change or an error.
                val event = dao.getOutbox(eventId) ?: return@Callable
                // If backendRequired is true and backendAcknowledged is false, the state is
                // REPLICATED. Otherwise, including when no backend report is required, it is
                // COMPLETED.
                val state = if (event.backendRequired && !event.backendAcknowledged) {
                    SyncOutboxState.REPLICATED
                } else {
                    SyncOutboxState.COMPLETED
                }
                dao.updateOutboxDeliveryState(
                    eventId, shopId, "[]", true, state.name, Long.MAX_VALUE, null, System.currentTimeMillis(),
                )
                Unit
            })
        }
    }

    fun reopenMasterAcknowledgementForHandoff(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String?,
        relayableEventTypes: LinkedHashSet<String>
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requireValidScope(shopId)
        val afterWork: () -> Unit = {}
        // The result is true only when the guarded DAO reopen changed at least one row. Unlike
        // transferOutgoingResponsibilityToMaster, masterSn may be null here.
        val work: () -> Boolean = {
            database.syncLedgerDao()
                .reopenIncomingGenGuarded(eventId, shopId, localSn, relayableEventTypes, masterSn) > 0
        }
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(expectedShopToken)
                work().also { afterWork() }
            })
        }
    }

    fun reserveIncomingWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String
    ): SyncInboxLeaseReservation {
        // The shop id is checked against the token. No requireValidScope call comes before the
        // write.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        val afterWork: () -> Unit = {}
        // The reservation row is written in its own committed transaction before the lease is
        // requested from SyncEventLedger.
        val work: () -> Unit = {
            database.syncLedgerDao().reserveIncoming(eventType, eventId, shopId, sourceSn)
        }
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(expectedShopToken)
                work().also { afterWork() }
            })
        }
        return SyncEventLedger.reserveIncomingWithLease(
            database,
            expectedShopToken,
            eventId,
            shopId,
            sourceSn,
            eventType
        )
    }

    fun revalidateOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity
    ): Boolean {
        // The event must belong to the token's shop, and ORDER_SYNC_TASK_OUTBOX events are
        // rejected, matching their exclusion from pendingOutgoing.
        require(event.shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requireValidScope(event.shopId)
        require(event.eventType != ORDER_SYNC_TASK_OUTBOX)
        val afterWork: () -> Unit = {}
        // The result is true when the DAO revalidation updated at least one row.
        val work: () -> Boolean = {
            database.syncLedgerDao().revalidateOutgoing(event) > 0
        }
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(expectedShopToken)
                work().also { afterWork() }
            })
        }
    }

    fun transferOutgoingResponsibilityToMaster(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: LinkedHashSet<String>
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        SyncEventLedger.requireValidScope(shopId)
        // Blank ids, a master equal to the local device, or no relayable types return false before
        // any transaction starts.
        if (eventId.isBlank() || localSn.isBlank() || masterSn.isBlank()) return false
        if (localSn == masterSn || relayableEventTypes.isEmpty()) return false
        val afterWork: () -> Unit = {}
        val work: () -> Boolean = {
            database.syncLedgerDao()
                .transferOutgoingToMasterGuarded(eventId, shopId, localSn, relayableEventTypes, masterSn) > 0
        }
        return CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            database.runInTransaction(Callable {
                ShopDataScope.requireUnchanged(expectedShopToken)
                work().also { afterWork() }
            })
        }
    }
}
