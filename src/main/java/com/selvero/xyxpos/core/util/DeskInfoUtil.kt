/*
 * Keeps desk-side state for the current shop. That state is a cached snapshot of areas, models,
 * desks, open desk records and their live order ids, plus per-shop daily sequence seeds and the
 * blocking path that applies remote desk status changes. cacheLock guards the seed map and the
 * snapshot rebuild. The snapshot is reused while it is fresh for the current shop token and order
 * revision; otherwise it is rebuilt from the Room DAOs. Remote mutations are grouped by the desks
 * and records they touch, so overlapping ones apply as one batch, and the shop scope is rechecked
 * around reads and writes so that a shop switch aborts the work.
 */
package com.selvero.xyxpos.core.util


import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationBatch
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

object DeskInfoUtil {
    /**
     * Single monitor for writes to dailySeqCounterSeeds and for reading or rebuilding
     * cachedDeskSnapshot.
     */
    val cacheLock = Any()

    /**
     * Volatile, so a snapshot written under the lock is visible to other threads; it holds the
     * shop token, the order revision it was built at, and the DeskQueryResult.
     */
    @Volatile
    var cachedDeskSnapshot: LruCache? = null

    /** Per shop: the date the daily sequence counts for and the highest number used on it. */
    val dailySeqCounterSeeds = HashMap<Long, Pair<String?, Int>>()

    /**
     * Seeds the daily sequence of [shopId] after login with [seedDate] and [seedMax], so the day's
     * count goes on from what the stored records already hold.
     */
    fun initializeDailySeqCounterSeed(shopId: Long, seedDate: String?, seedMax: Int) {
        // A second call for the same shop replaces the earlier date and maximum.
        synchronized(cacheLock) {
            dailySeqCounterSeeds[shopId] = seedDate to seedMax
        }
    }

    /**
     * Applies remote desk mutations and forced desk statuses for the scope's shop. It returns the
     * summed count of applied changes together with the exceptions from failed batches;
     * cancellation is rethrown rather than collected.
     */
    fun applyRemoteDeskStatusMutationsBlocking(
        database: CoreRoomDatabase,
        mutations: List<RemoteDeskStatusMutation>,
        forcedStatuses: Map<Long, DeskStatusEnum>,
        expectedScope: ShopDataScopeToken,
        onBatchApplied: (Int) -> Unit,
        ensureActive: () -> Unit,
        version: TableStatusSnapshotVersion,
    ): DeskStatusMutationApplyResult {
        ensureActive()
        // Fails fast if the scope has changed; the returned shop id limits the record lookup
        // below.
        val shopId = ShopDataScope.requireUnchanged(expectedScope)
        // Records with no id or a non-positive id are left out of the lookup, since they cannot
        // match stored rows.
        val recordIds = mutations.mapNotNull { mutation -> mutation.record.id?.takeIf { it > 0L } }
        // Ids are queried in chunks of 900, staying under SQLite's default limit of 999 bound
        // parameters; 2,000 ids, for example, make three queries of 900, 900 and 200.
        val deskIdByRecordId = recordIds.distinct()
            .chunked(900)
            .flatMap { chunk -> database.deskRecordDao().getByIds(shopId, chunk) }
            .associate { requireNotNull(it.id) to it.deskId }
        ensureActive()
        // Rechecked after the reads, so a scope change during them aborts before anything is
        // written.
        ShopDataScope.requireUnchanged(expectedScope)

        // Each mutation and each forced desk status starts out as its own single-entry batch.
        val batches = mutations.map { DeskStatusMutationBatch(listOf(it), emptyMap()) } +
            forcedStatuses.map { (deskId, status) -> DeskStatusMutationBatch(emptyList(), mapOf(deskId to status)) }

        // Batches that touch the same desk or record are merged into one group so they are applied together.
        val groups = mutableListOf<Pair<Set<Pair<String, Long>>, List<DeskStatusMutationBatch>>>()
        for (batch in batches) {
            // Keys are tagged "desk" or "record", so a desk id and a record id with the same
            // number never match each other.
            val keys = LinkedHashSet<Pair<String, Long>>()
            for (deskId in batch.forcedStatuses.keys) {
                keys.add("desk" to deskId)
            }
            for (mutation in batch.mutations) {
                val record = mutation.record
                record.id?.let { keys.add("record" to it) }
                // The record's stored desk is added as well, so a mutation whose incoming record
                // names another desk still joins the group of its stored desk.
                deskIdByRecordId[record.id]?.let { keys.add("desk" to it) }
                record.deskId?.let { keys.add("desk" to it) }
                for (deskId in mutation.statusByDeskId.keys) {
                    keys.add("desk" to deskId)
                }
            }
            // Every existing group sharing a key is folded into this batch's group; given groups
            // {desk 1} and {desk 2}, a batch touching desks 1 and 2 leaves a single group holding
            // all three batches.
            val overlapping = groups.filter { (groupKeys, _) -> groupKeys.any { it in keys } }
            val groupBatches = ArrayList<DeskStatusMutationBatch>()
            for ((groupKeys, batchesInGroup) in overlapping) {
                keys.addAll(groupKeys)
                groupBatches.addAll(batchesInGroup)
            }
            // The overlapping pairs are the same elements just filtered from groups, so removing
            // them by equality takes out exactly those groups.
            groups.removeAll(overlapping.toSet())
            groupBatches.add(batch)
            groups.add(keys to groupBatches)
        }

        // Rebuilding each group from the caller's mutations and forcedStatuses keeps their input
        // order, whatever order the merging produced.
        val mergedBatches = groups.map { (_, batchesInGroup) ->
            val groupMutations = batchesInGroup.flatMap { it.mutations }.toSet()
            val groupDeskIds = batchesInGroup.flatMap { it.forcedStatuses.keys }.toSet()
            DeskStatusMutationBatch(
                mutations.filter { it in groupMutations },
                forcedStatuses.filterKeys { it in groupDeskIds },
            )
        }

        // One function object applies every merged batch, and its result is cast to Int as that
        // batch's applied count.
        val applyBatch = OrderUtilLambda4(database, ensureActive, expectedScope, version, 3)
        val errors = ArrayList<Exception>()
        // A failing batch is logged with its JSON and skipped, so later groups still run;
        // onBatchApplied fires only for batches that succeeded.
        val appliedCounts = mergedBatches.mapNotNull { batch ->
            try {
                (applyBatch.invoke(batch) as Int).also { onBatchApplied(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add(e)
                CoreLogger.e(
                    "mDeskInfo",
                    "table status batch failed shopId=$shopId batch=${JSON.toJSONString(batch)}",
                    e,
                )
                null
            }
        }
        // The last scope check runs after the result is built, so a scope change during the writes
        // throws instead of returning counts.
        val result = DeskStatusMutationApplyResult(appliedCounts.sum(), errors)
        ensureActive()
        ShopDataScope.requireUnchanged(expectedScope)
        return result
    }

    /**
     * The freshness check and any rebuild both run under cacheLock; a snapshot built for another
     * shop or an older order revision is rebuilt before its areas are returned.
     */
    fun loadDeskAreasBlocking(): List<DeskAreaEntity> {
        val shopDataScopeToken = ShopDataScope.requireCurrentShopId()
        return synchronized(cacheLock) {
            cachedDeskSnapshot
                ?.takeIf { it.isFreshFor(shopDataScopeToken, OrderSyncBridge.orderRevision.get()) }
                ?.let { it.cache as DeskQueryResult }
                ?: refreshDeskQueryCacheLocked(shopDataScopeToken)
        }.areas
    }

    /**
     * 最终状态写模型：按桌台 ID 给出桌台最终应处的状态。
     */
    class RemoteDeskStatusMutation(
        val record: DeskRecordEntity,
        val statusByDeskId: Map<Long, DeskStatusEnum>,
    ) {
        override fun toString(): String {
            return "RemoteDeskStatusMutation(record=$record, statusByDeskId=$statusByDeskId)"
        }

        override fun hashCode(): Int {
            var result = record.hashCode()
            result = 31 * result + statusByDeskId.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RemoteDeskStatusMutation) return false
            if (record != other.record) return false
            if (statusByDeskId != other.statusByDeskId) return false
            return true
        }
    }

    /**
     * The only caller shown holds cacheLock. The revision is read before any query, so orders that
     * change during the rebuild make the snapshot look stale at the next check rather than fresh.
     */
    fun refreshDeskQueryCacheLocked(shopDataScopeToken: Long): DeskQueryResult {
        val revision = OrderSyncBridge.orderRevision.get()
        val db = CoreDatabaseManager.database
        val areas = db.deskAreaDao().getAll(shopDataScopeToken)
        val models = db.deskModelDao().getAll(shopDataScopeToken)
        val areaById = areas.associateBy { it.id }
        val modelById = models.associateBy { it.id }

        val activeRecords = db.deskRecordDao().getActiveRecords(shopDataScopeToken)
        val recordsWithDesk = activeRecords.filter { it.deskId != null }
        // When two active records share a desk, associateBy keeps the last one.
        val openDeskRecordMap = recordsWithDesk.associateBy { it.deskId!! }
        val recordIds = recordsWithDesk.mapNotNull { it.id }
        // Skips the order query when no record has an id.
        val ordersByRecordId = if (recordIds.isEmpty()) {
            emptyList()
        } else {
            db.orderInfoDao().getByDeskRecordIds(shopDataScopeToken, recordIds)
        }.groupBy { it.deskRecordId }
        val deskOrderIdMap = recordsWithDesk.mapNotNull { record ->
            try {
                val deskId = record.deskId ?: return@mapNotNull null
                val recordId = record.id ?: return@mapNotNull null
                /**
                 * Orders without an id or with a refused, cancelled, returned or voided status are
                 * dropped before WindowCompat.resolve, and a desk left with no order ids gets no
                 * entry.
                 */
                val orderIds = (ordersByRecordId[recordId] ?: emptyList())
                    .filter { it.id != null }
                    .filter {
                        OrderLifecycleStatus.requireFromStorageValue(it.orderStatus) !in setOf(
                            OrderLifecycleStatus.REFUSE,
                            OrderLifecycleStatus.CANCEL,
                            OrderLifecycleStatus.RETURN,
                            OrderLifecycleStatus.VOID,
                        )
                    }
                    .let { WindowCompat.resolve(it) }
                    .mapNotNull { it.id }
                    .ifEmpty { null }
                    ?: return@mapNotNull null
                deskId to orderIds
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                CoreLogger.e("DeskOrderGroup", "桌台订单分组失败 record=$record orders=${ordersByRecordId[record.id]}", error)
                null
            }
        }.toMap()
        val desks = db.deskInfoDao().getAll(shopDataScopeToken).map { desk ->
            desk.modelId?.let { modelById[it] }
            desk.areaId?.let { areaById[it] }
            openDeskRecordMap[desk.id]
            desk
        }
        val result = DeskQueryResult(areas, models, desks, openDeskRecordMap, deskOrderIdMap)
        // The scope is checked before the snapshot is stored, so data read for a shop that is no
        // longer current is not cached.
        ShopDataScope.requireUnchanged(shopDataScopeToken)
        cachedDeskSnapshot = LruCache(shopDataScopeToken, revision, result)
        return result
    }
}
