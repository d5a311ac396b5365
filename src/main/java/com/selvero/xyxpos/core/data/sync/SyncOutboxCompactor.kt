/*
 * Compacts a shop's pending outbound sync events and keeps a per-group index of the events that
 * remain. `run` builds a snapshot from two sources: the outbox rows in conflatable states, and the
 * ids stored in existing index entries. It walks that snapshot newest rowid first and, within a
 * projection group, supersedes events that another candidate covers. Each group's surviving ids
 * are saved as a JSON array under a digest-based key, and index entries naming no snapshot event
 * are deleted. Before each slice of work, `awaitNextSlice` yields to page transitions and
 * re-checks the scope, so losing the binding aborts the run.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONArray

object SyncOutboxCompactor {
    /**
     * One surviving event in a group list, carrying the projection that the cover checks compare.
     */
    private data class Candidate(
        val id: String,
        val projection: SyncOutboxProjection,
    )

    /**
     * Returns the event's SQLite rowid, or 0 when no row has that id; `run` orders its work by the
     * same rowid.
     */
    fun commitOrder(database: CoreRoomDatabase, eventId: String): Long =
        database.openHelper.readableDatabase
            .query("SELECT rowid FROM sync_outbox_event WHERE event_id=?", arrayOf(eventId))
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * The origin is checked again after waiting, because the scope binding can change while the
     * page transition is in progress.
     */
    private suspend fun awaitNextSlice(token: ShopDataScopeToken, guard: () -> Unit) {
        checkOrigin(token, guard)
        if (!CorePageTransitionGate.isTransitionBusy()) return
        CorePageTransitionGate.awaitTransitionIdle()
        checkOrigin(token, guard)
    }

    /**
     * Either check throwing propagates out of `run`, including from the per-item catch blocks.
     */
    private fun checkOrigin(token: ShopDataScopeToken, guard: () -> Unit) {
        guard()
        ShopDataScope.requirePublishedBinding(token)
    }

    /** 逐项执行转换；取消继续传播，其余异常交给 onError 并跳过该项。 */
    suspend fun <T, R : Any> collectSuspending(
        items: List<T>,
        onError: (T, Exception) -> Unit,
        transform: suspend (T) -> R?,
    ): List<R> = items.mapNotNull { item ->
        try {
            // When `transform` returns null, `mapNotNull` drops the item just as a failure does.
            transform(item)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            onError(item, error)
            null
        }
    }

    /** 合并本店冗余的出站事件并维护合并索引，返回被取代的事件数。 */
    suspend fun run(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        guard: () -> Unit,
    ): Int {
        awaitNextSlice(token, guard)
        // The same list supplies both the placeholders and the bound values, so their order
        // matches.
        val types = SyncOutboxConflationPolicy.types.toList()
        // 读取本店可合并类型中未完成、未被对端确认且无需复核的出站事件。
        val snapshot = database.openHelper.readableDatabase
            .query(
                "SELECT event_id,rowid FROM sync_outbox_event WHERE shop_id=? AND event_type IN (" +
                    types.joinToString(",") { "?" } +
                    ") AND state<>'NEEDS_REVIEW' AND state<>'COMPLETED' AND peer_acknowledged=0",
                (listOf<Any>(token.shopId) + types).toTypedArray(),
            )
            .use { cursor ->
                buildList {
                    // The list is mutable because rows named by the index are appended later, and
                    // duplicates are removed by `distinctBy` below.
                    while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getLong(1))
                }
            }.toMutableList()
        awaitNextSlice(token, guard)
        // Keyed by full key so the save step can compare against the old value and the cleanup
        // step can revisit every entry.
        val existing = database.coreKeyValueDao()
            .getByKeyPrefix("outbox_conflation:${token.shopId}:")
            .associateBy { it.key }
        val knownIds = buildSet {
            existing.values.forEach { entity ->
                awaitNextSlice(token, guard)
                try {
                    // An unreadable entry only contributes no ids; the cleanup step will fail to
                    // parse it again and log it.
                    val array = JSONArray(entity.value)
                    for (index in 0 until array.length()) add(array.getString(index))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        "SyncEventLedger",
                        "Outbox合并索引无法读取，原任务继续独立恢复 token=$token row=$entity",
                        error,
                    )
                }
            }
        }
        // 索引中记录的事件按每批 300 个补进快照。
        knownIds.chunked(300).forEach { chunk ->
            awaitNextSlice(token, guard)
            // This query has no state filter, so completed or acknowledged rows re-enter the
            // snapshot. They can act as winners, but the checks before superseding skip them.
            database.openHelper.readableDatabase
                .query(
                    "SELECT event_id,rowid FROM sync_outbox_event WHERE shop_id=? AND event_id IN (" +
                        chunk.joinToString(",") { "?" } + ")",
                    (listOf<Any>(token.shopId) + chunk).toTypedArray(),
                ).use { cursor -> while (cursor.moveToNext()) snapshot.add(cursor.getString(0) to cursor.getLong(1)) }
        }
        awaitNextSlice(token, guard)
        // Every event id in the snapshot; cleanup keeps an index entry only if it names at least
        // one of these.
        val retainedFacts = snapshot.mapTo(HashSet()) { it.first }
        var compacted = 0
        val bestByScope = linkedMapOf<String, MutableList<Candidate>>()
        // 按 rowid 从新到旧处理，每个 event_id 只处理一次。
        snapshot.distinctBy { it.first }.sortedByDescending { it.second }.forEach { (eventId, rowId) ->
            awaitNextSlice(token, guard)
            // Declared outside the try so the failure log can include the row that was loaded.
            var row: SyncOutboxEntity? = null
            try {
                row = database.syncLedgerDao().getOutbox(eventId)
                // Rows that are deleted, belong to another shop, or are in NEEDS_REVIEW are
                // skipped and never become candidates.
                val current = row ?: return@forEach
                if (current.shopId != token.shopId) return@forEach
                if (current.state == "NEEDS_REVIEW") return@forEach
                // A null projection means the event is not conflated, so it joins no group.
                val projection = SyncOutboxProjectionCache.describe(database, current, rowId) ?: return@forEach
                val candidates = bestByScope.getOrPut(projection.group) { mutableListOf() }
                val keeper = Candidate(eventId, projection)
                // Because processing goes newest first, every existing candidate is newer. For
                // example, with rowids 30, 20 and 10 in one group where 30 covers both, 30 is kept
                // and 20 and 10 are each superseded by it.
                val winner = candidates.firstOrNull {
                    SyncOutboxConflationPolicy.covers(it.projection, projection)
                }
                if (winner != null) {
                    // 已被同组较新的候选覆盖：仅当本事件未完成且未被对端确认时由该候选取代。
                    if (current.state == "COMPLETED" || current.peerAcknowledged) return@forEach
                    awaitNextSlice(token, guard)
                    // The winner is re-read so the stored row is passed in; if it is gone, nothing
                    // is superseded.
                    database.syncLedgerDao().getOutbox(winner.id)?.let {
                        // `compacted` counts only supersessions that report success.
                        if (SyncEventLedger.supersedePeerDelivery(database, token, current, it) { checkOrigin(token, guard) }) {
                            compacted += 1
                        }
                    }
                    return@forEach
                }
                // Candidates that this event's projection covers are superseded by this event,
                // which then replaces them in the group list.
                val covered = candidates.filter {
                    SyncOutboxConflationPolicy.covers(projection, it.projection)
                }
                covered.forEach { old ->
                    awaitNextSlice(token, guard)
                    val stored = database.syncLedgerDao().getOutbox(old.id) ?: return@forEach
                    // Completed or peer-acknowledged candidates are left in place, but they are
                    // still removed from the list below.
                    if (stored.state == "COMPLETED" || stored.peerAcknowledged) return@forEach
                    if (
                        SyncEventLedger.supersedePeerDelivery(database, token, stored, current) { checkOrigin(token, guard) }
                    ) compacted += 1
                }
                candidates.removeAll(covered.toSet())
                candidates += keeper
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the scope is still valid, the failure is logged and processing moves on to
                // the next event, leaving this one unchanged.
                checkOrigin(token, guard)
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并单项失败，保留原责任 token=$token event=$row eventId=$eventId",
                    error,
                )
            }
        }
        // 每个分组的候选 id 写入以分组摘要为键的索引，内容未变时跳过。
        bestByScope.forEach { (scope, candidates) ->
            awaitNextSlice(token, guard)
            try {
                // The group text becomes 32 digest bytes, each formatted by "%02x" as two hex
                // characters, giving a 64-character key suffix.
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(scope.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                val key = "outbox_conflation:${token.shopId}:$digest"
                val encoded = JSONArray(candidates.map { it.id }).toString()
                val old = existing[key]
                // When the stored array already equals the new one, no transaction is started.
                if (old?.value == encoded) return@forEach
                val validate = { checkOrigin(token, guard) }
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                    {
                        database.runInTransaction(Runnable {
                            // The origin is checked inside the transaction so the write happens
                            // only while the binding still holds.
                            validate()
                            val metadata = database.coreKeyValueDao()
                            if (old == null) {
                                metadata.insertOrReplace(CoreKeyValueEntity(key, encoded))
                            } else {
                                // The value read at the start is passed alongside the new array.
                                metadata.updateExact(key, old.value, encoded)
                            }
                        })
                    },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkOrigin(token, guard)
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并索引保存失败，原正式责任保留 token=$token group=$scope candidates=$candidates",
                    error,
                )
            }
        }
        // 删除不再引用任何待处理事件的旧索引。
        existing.values.forEach { entity ->
            awaitNextSlice(token, guard)
            try {
                val ids = JSONArray(entity.value)
                // One retained id is enough to keep the entry.
                val live = (0 until ids.length()).any { ids.getString(it) in retainedFacts }
                if (live) return@forEach
                val validate = { checkOrigin(token, guard) }
                CoreAppUpdateBusinessWork.track(
                    "shop-transaction token=$token database=${System.identityHashCode(database)}",
                    {
                        database.runInTransaction(Runnable {
                            validate()
                            // The value read at the start is passed together with the key.
                            database.coreKeyValueDao().deleteByKeyAndValue(entity.key, entity.value)
                        })
                    },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkOrigin(token, guard)
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并索引整理失败，保留原值 token=$token row=$entity",
                    error,
                )
            }
        }
        // A final check so no count is returned once the scope has been lost.
        checkOrigin(token, guard)
        return compacted
    }
}
