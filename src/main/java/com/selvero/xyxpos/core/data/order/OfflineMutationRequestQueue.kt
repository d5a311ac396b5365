/*
 * Stores pending offline business requests for each shop as JSON records in the key-value table,
 * then replays them against the network in order. enqueueCommitted must run inside an open
 * database transaction; it stamps a per-shop sequence number and a snapshot of order revisions
 * onto a deep copy of the request. plans loads and validates the stored records, logging and
 * skipping corrupt ones. flushBefore picks the records that touch a target, adds earlier records
 * that overlap them, and flushes the set oldest first. flushOne lets only one flush of a given
 * record run at a time, and flushCaptured submits the remaining requests, then marks them synced
 * and deletes the record.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.order.overlaps
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.network.OrderSyncTargetSendGate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

object OfflineMutationRequestQueue {
    /**
     * Its locksByTarget map holds the running flush tasks in flushOne, keyed by database, scope
     * token and storage key.
     */
    val execution = OrderSyncTargetSendGate(1)

    fun completedKey(shopId: Long, completionId: String): String =
        "offline_business_completed:$shopId:$completionId"

    /**
     * Returns only records that pass every check, in the order given by entries. A failing record
     * is logged as offline_corrupt with its raw value and skipped, but it stays in storage.
     */
    fun plans(database: CoreRoomDatabase, shopId: Long): List<Pair<CoreKeyValueEntity, JSONObject>> =
        entries(database, shopId).mapNotNull { entity ->
            try {
                val record = JSON.parseObject(entity.value)
                require(record.getLongValue("shopId") == shopId)
                val size = record.getJSONArray("requests").size
                val completed = record.getIntValue("completed")
                // completed counts requests already submitted, so it may equal the request count:
                // 3 of 3 means all were sent but the record is not yet deleted.
                require(completed in 0..size)
                // Each revision key must be a positive order id, and each value must lie between 0
                // and 0x7FFFFFFF. A missing revisions object counts as corruption.
                requireNotNull(record.getJSONObject("revisions")).forEach { (id, revision) ->
                    require(id.toLong() > 0L && revision.toString().toLong() in 0L..0x7FFFFFFFL)
                }
                // A journal with no guards would give overlaps nothing to compare, so such a
                // record is rejected.
                require(ConfirmedLocalMutation.decodeJournal(record).guards.isNotEmpty())
                entity to record
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not logged as corruption.
                throw e
            } catch (error: Exception) {
                ConfirmedLocalMutation.logFailure(
                    "offline_corrupt",
                    JSONObject().apply {
                        put("shopId", shopId)
                        put("storageKey", entity.key)
                        put("raw", entity.value)
                    },
                    error
                )
                null
            }
        }

    fun enqueueCommitted(
        database: CoreRoomDatabase,
        request: JSONObject,
        token: ShopDataScopeToken,
        revisions: JSONObject?
    ) {
        val shopId = token.shopId
        val dao = database.coreKeyValueDao()
        // The sequence read-increment-write and the record insert must share the caller's
        // transaction.
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        // Round-tripping through a JSON string gives a deep copy, so the caller's request is not
        // mutated.
        val record = JSON.parseObject(request.toJSONString())
        val sequenceKey = "offline_business_sequence:$shopId"
        // The per-shop counter starts at 1 when nothing is stored yet. For example, a stored value
        // of 4 gives 5.
        val sequence = (dao.getByKey(sequenceKey)?.value?.toLong() ?: 0L) + 1L
        dao.insertOrReplace(CoreKeyValueEntity(sequenceKey, sequence.toString()))
        record.put("sequence", sequence)
        // When no revisions are passed in, the current revision of each listed order is
        // snapshotted, using 0 for an order not found in this shop.
        val confirmedRevisions = revisions?.let {
            JSON.parseObject(it.toJSONString())
        } ?: JSONObject().apply {
            request.getJSONArray("orders").forEach { value ->
                val orderId = value.toString().toLong()
                put(orderId.toString(), database.orderInfoDao().getByIdForShop(orderId, shopId)?.revision ?: 0)
            }
        }
        record.put("revisions", confirmedRevisions)
        require(record.getIntValue("completed") in 0..record.getJSONArray("requests").size)
        // The key ends in completionId, so enqueueing the same completionId again replaces the
        // earlier record.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                "offline_business_request:$shopId:${request.getString("completionId")}",
                record.toJSONString()
            )
        )
    }

    /**
     * Records are ordered by updatedAt, with the key breaking ties. This order is the replay order
     * used by every flush.
     */
    fun entries(database: CoreRoomDatabase, shopId: Long): List<CoreKeyValueEntity> {
        ShopDataScope.requireUnchanged(shopId)
        return database.coreKeyValueDao()
            .getByKeyPrefix("offline_business_request:$shopId:")
            .sortedWith(compareBy({ it.updatedAt }, { it.key }))
    }

    fun flushBefore(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        targetSql: MutationSqlPlan? = null,
        targetOrderId: Long? = null
    ) {
        val shopId = token.shopId
        val records = plans(database, shopId)
        val blockers = mutableSetOf<Int>()
        records.indices.forEach { index ->
            val matches = when {
                // With neither target set, every record is selected.
                targetSql != null ->
                    overlaps(targetSql, ConfirmedLocalMutation.decodeJournal(records[index].second))
                // A record matches when the order id appears in its orders array or its revision
                // keys. Invalid ids are logged and skipped.
                targetOrderId != null ->
                    orders(records[index].second, shopId) { _, error ->
                        ConfirmedLocalMutation.logFailure(
                            "offline_corrupt",
                            JSONObject().apply {
                                put("shopId", token.shopId)
                                put("storageKey", records[index].first.key)
                            },
                            error
                        )
                    }.contains(targetOrderId)
                else -> true
            }
            if (matches) blockers += index
        }
        // Earlier requests that overlap a selected one have to be flushed too.
        for (current in records.indices.reversed()) {
            if (current !in blockers) continue
            val target = ConfirmedLocalMutation.decodeJournal(records[current].second)
            for (earlier in 0 until current) {
                if (overlaps(target, ConfirmedLocalMutation.decodeJournal(records[earlier].second))) {
                    blockers += earlier
                }
            }
        }
        // Ascending order flushes older records before newer ones, and no checkpoint is passed.
        blockers.sorted().forEach { index ->
            flushOne(records[index].first, database, token) {}
        }
    }

    fun flushOne(
        captured: CoreKeyValueEntity,
        db: CoreRoomDatabase,
        scope: ShopDataScopeToken,
        checkpoint: () -> Unit
    ) {
        val dao = db.coreKeyValueDao()
        // checkpoint runs before and after every wait, so the caller can abort between steps.
        checkpoint()
        val transactionKey = Triple(db, scope, captured.key)
        val newTask = FutureTask {
            // The record is re-read when the task runs. If an earlier flush has already deleted
            // it, the result is null and nothing happens.
            dao.getByKey(captured.key)?.let { current ->
                flushCaptured(db, current, JSON.parseObject(current.value), scope, checkpoint)
            }
            Unit
        }
        // Only one flush per request runs at a time; later callers wait for the running one.
        @Suppress("UNCHECKED_CAST")
        val tasks = execution.locksByTarget as ConcurrentHashMap<Any, FutureTask<Unit>>
        val existing = tasks.putIfAbsent(transactionKey, newTask)
        if (existing != null) {
            checkpoint()
            // A failure of the running task reaches this caller as an ExecutionException from get.
            ConfirmedLocalMutation.executionGate.network { existing.get() }
            checkpoint()
        } else {
            try {
                // The task runs on this thread. get then rethrows the task's failure with its
                // cause unwrapped.
                newTask.run()
                try {
                    newTask.get()
                } catch (e: ExecutionException) {
                    throw requireNotNull(e.cause)
                }
            } finally {
                // The two-argument remove drops only this caller's own task, so a later flush can
                // install a new one.
                tasks.remove(transactionKey, newTask)
            }
        }
        checkpoint()
        ShopDataScope.requireUnchanged(scope)
    }

    internal fun flushCaptured(
        db: CoreRoomDatabase,
        captured: CoreKeyValueEntity,
        record: JSONObject,
        scope: ShopDataScopeToken,
        checkpoint: () -> Unit
    ) {
        val shopId = scope.shopId
        val key = captured.key
        val dao = db.coreKeyValueDao()
        ShopDataScope.requireUnchanged(scope)
        val changedOrders = mutableListOf<Long>()
        val requests = record.getJSONArray("requests")
        // Starting at completed lets a resumed flush skip requests that were already confirmed.
        for (index in record.getIntValue("completed") until requests.size) {
            checkpoint()
            MasterBusinessHandoff.requireAvailable()
            // Before each request, the handoff must still be available and this device must still
            // be the host. Otherwise the flush throws MASTER_CHANGED.
            check(OrderSyncBridge.isHostProvider?.invoke() == true) { "MASTER_CHANGED" }
            ConfirmedLocalMutation.executionGate.network {
                checkpoint()
                ConfirmedLocalMutation.submitCapturedRequest(
                    requests.getJSONObject(index),
                    db,
                    scope
                )
            }
            CoreAppUpdateBusinessWork.track("shop-transaction token=$scope database=${System.identityHashCode(db)}") {
                db.runInTransaction {
                    // Progress is saved in its own transaction after each successful submit. If
                    // the process stops before this write, the next flush starts at the same
                    // request again.
                    record["completed"] = index + 1
                    dao.insertOrReplace(captured.copy(value = record.toJSONString()))
                }
            }
        }
        checkpoint()
        CoreAppUpdateBusinessWork.track("shop-transaction token=$scope database=${System.identityHashCode(db)}") {
            db.runInTransaction {
                checkpoint()
                MasterBusinessHandoff.inTransaction {
                    OrderSyncBridge.markSynced(
                        db,
                        scope,
                        record.getLong("sequence"),
                        requests
                    )
                }
                // The record is deleted only if it is unchanged since capture (same updatedAt) and
                // belongs to this shop, so a newer re-enqueued record survives.
                dao.getByKey(key)?.let { current ->
                    if (current.updatedAt == captured.updatedAt &&
                        JSON.parseObject(current.value).getLong("shopId") == shopId
                    ) {
                        dao.delete(current)
                    }
                }
                record.getJSONArray("orders").mapTo(changedOrders) { it.toString().toLong() }
            }
        }
        // Listeners are notified only after the transaction has committed.
        OrderSyncBridge.notifyOrdersChangedInternal(db, scope, changedOrders) {}
        CoreLogger.i("OfflineBusiness", "offline request confirmed shopId=$shopId key=$key")
    }

    /**
     * Returns a copy without its progress and bookkeeping fields, so two records can be compared
     * as the same operation.
     */
    fun sameOperation(record: JSONObject): JSONObject = JSON.parseObject(record.toJSONString()).apply {
        listOf("completed", "sequence", "attemptCount", "error").forEach { remove(it) }
    }

    private fun orders(
        plan: JSONObject,
        shopId: Long,
        onInvalid: (Any?, Exception) -> Unit
    ): Set<Long> {
        // A shop mismatch throws here instead of going to onInvalid.
        require(shopId > 0L && plan.getLongValue("shopId") == shopId)
        val revisionIds = listOf(plan).mapNotNull { record ->
            try {
                record.getJSONObject("revisions")?.keys?.toList() ?: emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onInvalid(record, e)
                null
            }
        }.flatten()
        val orderIds = listOf(plan).mapNotNull { record ->
            try {
                requireNotNull(record.getJSONArray("orders")) {
                    "\u5f85\u529e\u4e1a\u52a1\u8303\u56f4\u7f3a\u5c11 orders"
                }.toList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onInvalid(record, e)
                null
            }
        }.flatten()
        // Returns the union of the orders array and the revision keys. Each entry must parse to a
        // positive Long, and failing entries are passed to onInvalid and dropped.
        return (orderIds + revisionIds).mapNotNull { value ->
            try {
                requireNotNull(value).toString().toLong().also { orderId -> require(orderId > 0L) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onInvalid(value, e)
                null
            }
        }.toSet()
    }
}
