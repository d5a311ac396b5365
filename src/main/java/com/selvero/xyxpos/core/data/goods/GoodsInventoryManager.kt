/*
 * Keeps each shop's goods inventory rows, lock occupancy and an in-memory availability cache in
 * step across local settings, remote snapshots and order deltas. Writes run in Room transactions
 * guarded by a ShopDataScopeToken. Committed state is then republished through refreshCache, which
 * takes a number from the cacheRequests counter so that a newer refresh or a clear can supersede
 * it. Each publication moves cacheRevisionFlow forward. Readers such as loadAvailableCount use
 * only a cache built for the current shop token. Locks older than LOCK_ACTIVE_WINDOW_MILLIS stop
 * counting, and a background job purges them, with at most one job per database and shop.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.order.requireReceipt
import com.selvero.xyxpos.sync.order.coordinator
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import java.util.concurrent.CancellationException
import org.json.JSONObject
import androidx.room.RoomSQLiteQuery
import com.selvero.xyxpos.core.data.db.`TypeUtils$1`
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 商品与库存业务管理器。
 */
object GoodsInventoryManager {

    private const val TAG = "GoodsInv"
    private const val TRACE_TAG = "GoodsInvTrace"

    // Locks not refreshed within this window are no longer counted as occupied.
    internal const val LOCK_ACTIVE_WINDOW_MILLIS = 300_000L

    /**
     * Monitor that clear holds while it moves cacheRequests and replaces publishedCacheState. It
     * is also passed to every GoodsInventoryCacheStateReducer call.
     */
    internal val cacheLock = Any()
    /**
     * Generation counter. Each refreshCache, each lock-occupancy patch and each clear takes the
     * next value. The reducer receives both the request's value and a reader of the current one.
     */
    private val cacheRequests = AtomicLong()
    /**
     * Pairs of (database, token) that have a cleanup job running. The set is guarded by
     * synchronizing on the set itself, so at most one job per pair is scheduled at a time.
     */
    internal val expiredLockCleanupInProgress = mutableSetOf<Pair<CoreRoomDatabase, ShopDataScopeToken>>()
    /**
     * SupervisorJob keeps one failing background job from cancelling the scope's other jobs.
     * Dispatchers.IO is used because delta publication and lock cleanup both do database work.
     */
    private val mutationPublishScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("GoodsInventoryManager"))
    /**
     * Volatile, so readers on any thread see the latest state reference without taking cacheLock.
     * The default state has no source token, so it counts as no cache.
     */
    @Volatile internal var publishedCacheState = GoodsInventoryCacheState()
    /**
     * Moved forward by one whenever a new cache state is published or the cache is cleared. The
     * value carries no data beyond changing.
     */
    internal val mutableCacheRevisionFlow = MutableStateFlow(0L)
    val cacheRevisionFlow: StateFlow<Long> =
        mutableCacheRevisionFlow.asStateFlow()

    /**
     * Row key that includes the shop: type "SPEC", dept 7 and target 42 give "SPEC_7_42".
     */
    fun entityKey(deptId: Long, targetId: Long, targetType: String): String {
        return "${targetType}_${deptId}_$targetId"
    }

    /**
     * Cache key without the shop, because one cache state belongs to one shop token. For target 42
     * it is the type's stored value followed by "_42".
     */
    internal fun cacheKey(targetType: GoodsInventoryTargetType, targetId: Long): String {
        return "${targetType.value}_$targetId"
    }

    /**
     * String overload for rows read from the database; it must build the same key as the typed
     * overload. A null type is rendered as "null", for example "null_42".
     */
    internal fun cacheKey(targetId: Long, targetType: String?): String {
        return "${targetType}_$targetId"
    }

    /**
     * Builds the cached view of one row. Availability comes from EdgeToEdgeBase.available, and a
     * negative result means unlimited. Otherwise the active locked amount is subtracted and the
     * result floored at zero. Example: available 6 with locked 2 gives remainToday 4, and
     * available 1 with locked 3 gives 0.
     */
    private fun toSnapshot(
        entity: GoodsInventoryEntity,
        lockedTotals: Map<String, BigDecimal>
    ): GoodsInventorySnapshot? {
        // Rows whose stored type is not one of the types' stored values ("SPEC" for a specification)
        // yield null and are left out of the cache.
        val targetType = GoodsInventoryTargetType.entries.firstOrNull { it.value == entity.targetType } ?: return null
        // A target with no active lock counts zero locked.
        val locked = lockedTotals[cacheKey(targetType, entity.targetId)] ?: GoodsInventoryQuantity.ZERO
        // A null count is treated as unlimited and kept as setCount; loadAvailableCount checks the
        // sign of setCount.
        val total = entity.count ?: GoodsInventoryQuantity.UNLIMITED
        val available = EdgeToEdgeBase.available(
            total,
            entity.inventoryMode,
            entity.dailyLimit,
            entity.deductCount,
            entity.remainToday
        )
        val remainToday = if (available < BigDecimal.ZERO) {
            GoodsInventoryQuantity.UNLIMITED
        } else {
            GoodsInventoryQuantity.normalize((available - locked).coerceAtLeast(BigDecimal.ZERO))
        }
        return GoodsInventorySnapshot(
            targetType = targetType,
            targetId = entity.targetId,
            setCount = total,
            remainToday = remainToday
        )
    }

    /**
     * Reads only the published cache, never the database, and only when that cache was built for
     * the shop token current at this moment. An empty cache, a changed shop or a missing key all
     * return UNLIMITED. A negative setCount also returns UNLIMITED, and a finite remainder is
     * floored at zero.
     */
    fun loadAvailableCount(targetType: GoodsInventoryTargetType, targetId: Long): BigDecimal {
        val state = publishedCacheState.takeIf {
            it.sourceToken != null && it.sourceToken == ShopDataScope.captureTokenOrNull()
        }
        val snapshot = state?.snapshots?.get(cacheKey(targetType, targetId))
            ?: return GoodsInventoryQuantity.UNLIMITED
        return if (snapshot.setCount.signum() < 0) GoodsInventoryQuantity.UNLIMITED
        else snapshot.remainToday.max(BigDecimal.ZERO)
    }

    /**
     * Sums locked_count per target over active lock rows: those with no update_time, or one at or
     * after now minus LOCK_ACTIVE_WINDOW_MILLIS. The totals are keyed by cacheKey so toSnapshot
     * can look them up.
     */
    fun loadActiveLockOccupancy(database: CoreRoomDatabase, deptId: Long): LinkedHashMap<String, BigDecimal> {
        // The bound is compared with update_time as text, so both must use the format of
        // CoreTimeManager.formatUtcDateTime for the ordering to hold.
        val activeSince = CoreTimeManager.formatUtcDateTime(System.currentTimeMillis() - LOCK_ACTIVE_WINDOW_MILLIS)
        val query = RoomSQLiteQuery.acquire(
            "SELECT target_type, target_id, locked_count FROM goods_inventory_lock WHERE dept_id = ? AND (update_time IS NULL OR update_time >= ?)",
            2
        )
        query.bindLong(1, deptId)
        query.bindString(2, activeSince)
        // Room throws here when a suspending transaction is in progress on this context, rather
        // than running a blocking query inside it.
        database.assertNotSuspendingTransaction()
        val cursor = database.query(query, null)
        val rows = try {
            val lockedRows = ArrayList<GoodsInventoryLockedTotal>(cursor.count)
            while (cursor.moveToNext()) {
                val targetType = if (cursor.isNull(0)) null else cursor.getString(0)
                val targetId = cursor.getLong(1)
                // A null column, or a null result from the conversion, counts as zero locked.
                val lockedCount = `TypeUtils$1`.toBigDecimal(if (cursor.isNull(2)) null else cursor.getString(2)) ?: BigDecimal.ZERO
                lockedRows.add(GoodsInventoryLockedTotal(targetType, targetId, lockedCount))
            }
            lockedRows
        } finally {
            cursor.close()
            query.release()
        }
        // XLog.sumByInventoryTarget merges the rows per target. A negative sum is stored as zero,
        // so lock occupancy never adds to availability.
        return XLog.sumByInventoryTarget(rows).associateTo(LinkedHashMap()) { total ->
            cacheKey(total.targetId, total.targetType) to total.lockedCount.coerceAtLeast(BigDecimal.ZERO)
        }
    }

    /**
     * Reads dirty rows of the shop, either for one (type, id) target or, with a null target, for
     * all of them. The token is checked before, inside and after the transaction, so a shop switch
     * during the read throws instead of returning another shop's rows. The call also schedules the
     * background purge of expired locks.
     */
    fun loadDirtyEntities(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>?
    ): List<GoodsInventoryEntity> {
        ShopDataScope.requireUnchanged(token)
        scheduleExpiredLockCleanup(database, token)
        var dirtyEntities: List<GoodsInventoryEntity> = emptyList()
        database.runInTransaction {
            ShopDataScope.requireUnchanged(token)
            dirtyEntities = database.goodsInventoryDao().getDirty(token.shopId, target?.first, target?.second)
        }
        ShopDataScope.requireUnchanged(token)
        return dirtyEntities
    }

    /**
     * The report target of a shop-wide inventory change: no single type and id, so the report
     * covers every dirty row of the shop.
     */
    fun eligibleSyncTarget(): InventoryReportTarget = null

    /**
     * Returns keys such as "SPEC_42" for all dirty rows of the current shop. Specifications of the
     * same target collapse to one key, and the keys are sorted so two exports of the same state
     * compare equal.
     */
    fun exportDirtyKeysForHandoff(): List<String> {
        val shopToken = ShopDataScope.captureToken()
        return loadDirtyEntities(CoreDatabaseManager.database, shopToken, null)
                .map { cacheKey(it.targetId, it.targetType) }
                .distinct()
                .sorted()
    }

    /**
     * Imports each group keyed by (type, id, resolved spec id) in its own versioned step through
     * MasterDataVersionStore.withIncomingVersion. After a non-empty import it rechecks authority,
     * republishes the cache best effort and writes a trace line. When every group succeeds it
     * returns the total imported count. Otherwise it throws SyncIsolatedRecordsException, with the
     * first failure as cause and the others suppressed.
     */
    suspend fun applyRemoteSnapshots(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        payloadVersion: Long,
        remoteJson: ArrayList<GoodsInventoryChangedItem>,
        schema: Int,
        authority: GoodsInventoryWriteAuthority.ServingMaster,
        validateAuthority: () -> Unit
    ): Int {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Authority is checked once before any group is written.
        validateAuthority()
        val failures = ArrayList<Exception>()
        // Each target/spec is imported on its own so one failing target does not block the others.
        val targetGroups = remoteJson.groupBy { item ->
            Triple(item.targetType, item.targetId, GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(item))
        }
        val importedCounts = targetGroups.values.mapNotNull { group ->
            try {
                val entities = MasterDataVersionStore.withIncomingVersion(
                    database,
                    expectedShopToken,
                    payloadVersion,
                    validateAuthority
                ) {
                    GoodsInventoryRemoteSnapshotPolicy.apply(
                        database,
                        group,
                        schema,
                        authority,
                        expectedShopToken,
                        validateAuthority
                    )
                }
                if (entities.isNotEmpty()) {
                    // This runs after the group's write has returned. If the check fails, the
                    // exception is collected below like any other group failure.
                    validateAuthority()
                    publishCommittedInventoryStateBestEffort(
                        database,
                        expectedShopToken,
                        "remote_snapshots"
                    )
                    // Trace-only view. Each "type:id:spec" key maps to the availability in the
                    // currently published cache, or to null when the type is unknown.
                    val availableAfter = entities.associate { entity ->
                        val key = "${entity.targetType}:${entity.targetId}:${entity.specId}"
                        val typedKey = GoodsInventoryTargetType.entries
                            .firstOrNull { it.value == entity.targetType }
                        key to typedKey?.let { loadAvailableCount(it, entity.targetId) }
                    }
                    CoreLogger.i(
                        TRACE_TAG,
                        "stage=lan_inventory_applied shopId=${expectedShopToken.shopId} " +
                            "schema=$schema count=${entities.size} detail=${JSON.toJSONString(entities)} " +
                            "availableAfter=${JSON.toJSONString(availableAfter)}"
                    )
                }
                entities.size
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failures += error
                CoreLogger.e(
                    TRACE_TAG,
                    "inventory target import failed raw=" + JSON.toJSONString(group),
                    error
                )
                null
            }
        }
        val importedCount = importedCounts.sum()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // When some groups imported and some failed, the change is announced before the exception
        // below. When nothing failed, this method sends no notification.
        if (importedCount > 0 && failures.isNotEmpty()) {
            OrderSyncBridge.notifyInventoryChanged()
        }
        if (failures.isEmpty()) return importedCount
        throw SyncIsolatedRecordsException(
            "同步存在未完成的独立记录 count=${failures.size}",
            failures.first()
        ).apply { failures.drop(1).forEach(::addSuppressed) }
    }

    fun setCountsTraced(
        requests: List<GoodsInventorySetRequest>,
        isUnlimited: Boolean,
        expectedShopToken: ShopDataScopeToken? = null,
        module: CoreRoomDatabase? = null,
        validateSession: () -> Unit
    ): Int {
        if (requests.isEmpty()) return 0
        validateSession()
        val shopToken = expectedShopToken ?: ShopDataScope.captureToken()
        val hostProvider = OrderSyncBridge.isHostProvider
        // A null provider, or one that returns true, keeps the write local; only an explicit false
        // forwards the batch.
        if (hostProvider?.invoke() == false) {
            // A caller-supplied database means a local write was expected, so this state throws
            // instead of forwarding.
            if (module != null) {
                throw IllegalStateException("库存配置受理主机已变化")
            }
            // coordinator is the imported sync-package value; when it is null the call throws
            // IllegalArgumentException.
            val coordinator = coordinator
                ?: throw IllegalArgumentException("库存设置同步服务未就绪")
            // Blocks the calling thread until the coordinator returns its count, running the call
            // on Dispatchers.IO.
            return runBlocking(Dispatchers.IO) {
                coordinator.configure(
                    requests,
                    isUnlimited,
                    shopToken
                )
            }
        }
        // Several (type, id) targets are written one at a time, each by a recursive call with a
        // single group. One target's failure is therefore recorded without stopping the rest.
        val groupedRequests = requests.groupBy { it.targetType to it.targetId }
        if (groupedRequests.size > 1) {
            val token = expectedShopToken ?: ShopDataScope.captureToken()
            var totalUpdated = 0
            val failures = mutableListOf<Exception>()
            groupedRequests.values.forEach { requestGroup ->
                try {
                    totalUpdated += setCountsTraced(
                        requests = requestGroup,
                        isUnlimited = isUnlimited,
                        expectedShopToken = token,
                        module = module,
                        validateSession = validateSession
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failures += error
                    CoreLogger.e(
                        TAG,
                        "独立库存设置失败 shopId=${token.shopId} requests=$requestGroup",
                        error
                    )
                    // A shop switch after a failure throws here and drops the remaining groups
                    // along with the failures collected so far.
                    ShopDataScope.requireUnchanged(token)
                }
            }
            if (failures.isNotEmpty()) {
                throw SyncIsolatedRecordsException(
                    "同步存在未完成的独立记录 count=${failures.size}",
                    failures.first()
                ).apply { failures.drop(1).forEach(::addSuppressed) }
            }
            return totalUpdated
        }
        // Within one target, each (type, id, spec) may appear only once; two requests for spec 3
        // of target 42 throw.
        val requestIdentityCount = requests
            .map { Triple(it.targetType, it.targetId, it.specId) }
            .distinct()
            .size
        if (requestIdentityCount != requests.size) {
            throw IllegalArgumentException("库存设置批次包含重复目标")
        }
        // The token is captured afresh even when one was passed in, so a switch since the caller
        // captured its token is rejected.
        val expectedToken = ShopDataScope.captureToken()
        if (expectedShopToken != null && expectedToken != expectedShopToken) {
            throw IllegalArgumentException("清除库存期间店铺已切换")
        }
        val deptId = expectedToken.shopId
        // The authority is fetched for the shop and required to be current before any validation.
        // The same object is later handed to the writer.
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(deptId)
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
        // Any failing require throws IllegalArgumentException before a transaction opens: count -1
        // (unlimited) passes, while -2 fails. Each copy takes the shop's deptId even when the
        // request's was null, and its quantities are normalized.
        val sourceRequests = requests.map { request ->
            val warningPercent = request.warningPercent
            require(warningPercent == null || warningPercent in 1..100) { "库存预警比例无效" }
            require(request.targetId > 0L && request.specId >= 0L) { "库存设置包含无效目标" }
            require(
                request.count.compareTo(GoodsInventoryQuantity.UNLIMITED) == 0 || request.count.signum() >= 0
            ) { "库存设置数量只能是 -1 或非负数" }
            val dailyLimit = request.dailyLimit
            require(dailyLimit == null || dailyLimit.signum() >= 0) { "库存周期上限必须是非负数" }
            val remainToday = request.remainToday
            require(remainToday == null || remainToday.signum() >= 0) { "库存周期余额必须是非负数" }
            val requestDeptId = request.deptId
            require(requestDeptId == null || requestDeptId == deptId) { "库存设置不属于当前店铺" }
            val mode = request.mode
            if (mode != null) {
                require(GoodsInventoryMode.fromValue(mode) != null) { "未知库存模式: $mode" }
            }
            GoodsInventorySetRequest(
                targetType = request.targetType,
                targetId = request.targetId,
                count = GoodsInventoryQuantity.normalize(request.count),
                deptId = deptId,
                specId = request.specId,
                isSpec = request.isSpec,
                goodsName = request.goodsName,
                specName = request.specName,
                mode = request.mode,
                dailyLimit = request.dailyLimit
                    ?.let(GoodsInventoryQuantity::normalize),
                remainToday = request.remainToday
                    ?.let(GoodsInventoryQuantity::normalize),
                replacePeriodConfig = request.replacePeriodConfig,
                warningEnabled = request.warningEnabled,
                warningPercent = request.warningPercent,
                warningOnly = request.warningOnly
            )
        }
        // A given module replaces the default database for reads and the commit.
        val database = module ?: CoreDatabaseManager.database
        val beforeCounts = mutableMapOf<String, BigDecimal?>()
        var committedVersions = emptyList<String>()
        // Current rows are read and the settings committed inside
        // ConfirmedLocalMutation.runPrepared, which runs the session check.
        // commitInventorySettings returns one key per changed row, so an empty list means nothing
        // changed.
        ConfirmedLocalMutation.runPrepared(
            database,
            expectedToken,
            validateSession
        ) { _, _ ->
            val currentRows = mutableListOf<Pair<GoodsInventorySetRequest, GoodsInventoryEntity?>>()
            sourceRequests.forEach { source ->
                val key =
                    "${source.targetType.value}:${source.targetId}:${source.specId}"
                val currentRow = database.goodsInventoryDao().getBySpecId(source.targetId, source.specId, deptId, source.targetType.value)
                // A missing row, or a row stored for another dept, records a null before-count.
                val sameDept = currentRow?.deptId == null || currentRow.deptId == deptId
                beforeCounts[key] = if (sameDept) currentRow?.remainToday else null
                currentRows += source to currentRow
            }
            committedVersions =
                GoodsInventoryBusinessWriter.commitInventorySettings(
                    database = database,
                    currentRows = currentRows,
                    shopId = deptId,
                    isUnlimited = isUnlimited,
                    expectedShopToken = expectedToken,
                    authority = authority
                )
        }
        // When nothing was committed, one trace line is written and 0 returned.
        if (committedVersions.isEmpty()) {
            CoreLogger.i(TRACE_TAG, "stage=inventory_clear_no_changes shopId=$deptId candidates=${requests.size}")
            return 0
        }
        // The trace is diagnostic only, since the rows are already committed. A failure while
        // building or writing it is logged as an error and does not change the return value;
        // cancellation is still rethrown.
        runCatching {
            CoreLogger.i(
                TRACE_TAG,
                buildString {
                    append("stage=local_inventory_saved shopId=")
                    append(deptId)
                    append(" count=")
                    append(committedVersions.size)
                    append(" detail=[")
                    append(
                        committedVersions.joinToString(";") { versionKey ->
                            "version=$versionKey beforeCount=${beforeCounts[versionKey]}"
                        }
                    )
                    append("]")
                }
            )
        }.onFailure { logError ->
            if (logError is CancellationException) throw logError
            CoreLogger.e(
                TAG,
                "库存已提交，诊断读取失败 shopId=$deptId before=$beforeCounts after=$committedVersions",
                logError
            )
        }
        return committedVersions.size
    }

    /** One marker per distinct inventory target, valued with the row version. */
    internal fun prepareDirtyMarkers(
        preparedDeltas: ArrayList<GoodsInventoryEntity>
    ): ArrayList<CoreKeyValueEntity> =
        preparedDeltas
            .distinctBy(::dirtyMarkerKey)
            .mapTo(ArrayList(preparedDeltas.size)) { entity ->
                CoreKeyValueEntity(
                    key = dirtyMarkerKey(entity),
                    value = (entity.version ?: 0).toString()
                )
            }

    /**
     * Merges deltas per target, reads the current rows, checks availability for positive
     * deductions and computes the next deductCount and remainToday per mode. It writes nothing: it
     * returns before-and-after pairs carrying a new version. Zero merges, targets without a row
     * and unlimited targets are skipped. It throws on a non-positive targetId, an unknown mode or
     * insufficient availability.
     */
    internal fun prepareDeltas(
        database: CoreRoomDatabase,
        allDeltas: ArrayList<GoodsInventoryDelta>,
        expectedShopToken: ShopDataScopeToken
    ): List<PreparedGoodsInventoryDelta> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        allDeltas.forEach {
            require(it.targetId > 0L) { "库存增量包含无效目标" }
        }
        val deptId = expectedShopToken.shopId
        // Deltas of +2 and +3 for the same target merge into +5. Deltas of +2 and -2 merge into 0,
        // and that target is dropped.
        val mergedDeltas = allDeltas
            .filterNot { it.count.signum() == 0 }
            .groupBy { cacheKey(it.targetType, it.targetId) }
            .values
            .mapNotNull { group ->
                // The running sum is normalized after every addition.
                val merged = group.fold(GoodsInventoryQuantity.ZERO) { total, item ->
                    GoodsInventoryQuantity.normalizeDelta(total + item.count)
                }
                merged
                    .takeIf { it.signum() != 0 }
                    ?.let {
                        GoodsInventoryDelta(
                            targetType = group.first().targetType,
                            targetId = group.first().targetId,
                            count = it
                        )
                    }
            }
        if (mergedDeltas.isEmpty()) return emptyList()
        // All targets are fetched in one call, and the rows are indexed by the same string key the
        // deltas use.
        val journalRows = database.goodsInventoryDao().getByTargets(
            deptId,
            mergedDeltas.map { it.targetType.value }.distinct(),
            mergedDeltas.map { it.targetId }.distinct()
        ).associateBy { cacheKey(it.targetId, it.targetType) }
        return mergedDeltas.mapNotNull { delta ->
            val current = journalRows[cacheKey(delta.targetType, delta.targetId)] ?: return@mapNotNull null
            val total = current.count ?: GoodsInventoryQuantity.UNLIMITED
            if (total.signum() < 0) return@mapNotNull null // Unlimited inventory is not deducted.
            // Name used in the insufficient-stock message: the specification name, else the goods
            // name, else "type:id".
            val displayName = current.specName.orEmpty().ifBlank { current.goodsName.orEmpty() }
                .ifBlank { "${current.targetType}:${current.targetId}" }
            val decimalCount = delta.count
            val mode =
                requireNotNull(GoodsInventoryMode.fromValue(current.inventoryMode)) {
                    "未知库存模式: ${current.inventoryMode}"
                }
            val deductionAfter =
                GoodsInventoryQuantity.normalizeDelta(decimalCount)
            // The stored deduction before this delta, resolved by
            // EdgeToEdgeBase.deductionForSnapshot and made finite and non-negative.
            val reservationAfter =
                EdgeToEdgeBase.finiteNonNegative(
                    EdgeToEdgeBase.deductionForSnapshot(
                        total,
                        current.inventoryMode,
                        current.deductCount,
                        current.remainToday
                    )
                )
            // Remaining total capacity is total minus that deduction, floored at 0; total 10 with
            // deduction 4 gives 6.
            var totalAfter = total.subtract(reservationAfter).coerceAtLeast(BigDecimal.ZERO)
                .let(EdgeToEdgeBase::normalizeFinite)
            val periodLimit = EdgeToEdgeBase.periodUpperBound(
                total,
                mode,
                current.dailyLimit
            )
            // A null period remainder starts at the full period limit and is then bounded to the
            // range from 0 to the limit.
            val remainAfter = current.remainToday ?: periodLimit
            val remainAfterBounded = remainAfter
                .max(BigDecimal.ZERO)
                .min(periodLimit)
                .let(EdgeToEdgeBase::normalizeFinite)
            // Only positive deltas are checked against availability. Negative deltas release stock
            // and are never rejected here.
            val isReservation = GoodsInventoryQuantity.isPositive(deductionAfter)
            if (isReservation) {
                // The ceiling depends on mode. TOTAL uses total minus the stored
                // deduction, PERIOD_LIMIT the bounded period remainder, and COMBINED the smaller of
                // the two.
                when (mode) {
                    GoodsInventoryMode.TOTAL -> Unit
                    GoodsInventoryMode.PERIOD_LIMIT ->
                        totalAfter = remainAfterBounded
                    GoodsInventoryMode.COMBINED ->
                        totalAfter = totalAfter.min(remainAfterBounded)
                }
                EdgeToEdgeBase.requireAvailable(
                    current.targetType,
                    displayName,
                    deductionAfter,
                    totalAfter
                )
            }
            // Example for COMBINED with total 10, a stored deduction that resolves to 4,
            // period limit 5 and remain 5. A delta of +2 passes the ceiling min(6, 5) = 5 and
            // gives deduction 6 and remain 3. A delta of -2 gives deduction 2 and remain 5,
            // because remain is capped at the limit.
            val snapshotAfter = when (mode) {
                // With total 10 and deduction 4, a delta of +3 gives deduction 7 and remainToday
                // 3. A delta of -6 floors the deduction at 0 and gives remainToday 10.
                GoodsInventoryMode.TOTAL -> {
                    val nextReservation =
                        reservationAfter
                            .add(deductionAfter)
                            .max(BigDecimal.ZERO)
                            .min(total)
                            .let(EdgeToEdgeBase::normalizeFinite)
                    val nextTotal =
                        total.subtract(nextReservation).max(BigDecimal.ZERO)
                            .let(EdgeToEdgeBase::normalizeFinite)
                    GoodsInventoryBalanceChange(
                        deductCount = nextReservation,
                        remainToday = nextTotal
                    )
                }

                // PERIOD_LIMIT mode leaves deductCount unchanged and moves only the period remainder.
                GoodsInventoryMode.PERIOD_LIMIT ->
                    {
                        // A remainder of 5 with a delta of +2 gives 3. A delta of -4 would give 9,
                        // but the result is capped at the limit of 5.
                        val nextRemain =
                            remainAfterBounded
                                .subtract(deductionAfter)
                                .max(BigDecimal.ZERO)
                                .min(periodLimit)
                                .let(EdgeToEdgeBase::normalizeFinite)
                        GoodsInventoryBalanceChange(
                            deductCount = current.deductCount,
                            remainToday = nextRemain
                        )
                    }

                GoodsInventoryMode.COMBINED -> {
                    val nextReservation =
                        reservationAfter
                            .add(deductionAfter)
                            .max(BigDecimal.ZERO)
                            .min(total)
                            .let(EdgeToEdgeBase::normalizeFinite)
                    val nextRemain =
                        remainAfterBounded
                            .subtract(deductionAfter)
                            .max(BigDecimal.ZERO)
                            .min(periodLimit)
                            .let(EdgeToEdgeBase::normalizeFinite)
                    GoodsInventoryBalanceChange(
                        deductCount = nextReservation,
                        remainToday = nextRemain
                    )
                }
            }
            // The after row is a copy carrying the next version from
            // WindowCompat.nextGoodsInventoryVersion and the new balances. The unchanged current
            // row is returned with it.
            PreparedGoodsInventoryDelta(
                delta,
                current,
                current.copy(
                    version = WindowCompat.nextGoodsInventoryVersion(current.version),
                    deductCount = snapshotAfter.deductCount,
                    remainToday = snapshotAfter.remainToday
                )
            )
        }
    }

    /**
     * Dept 7, type "SPEC", target 42 and spec 0 give "goods.inventory.dirty.v1:7:SPEC:42:0". The
     * "goods.inventory.dirty.v1:7:" prefix is what clearDirtyMonitorUnchecked and
     * hasPendingOfflineWork match.
     */
    internal fun dirtyMarkerKey(entity: GoodsInventoryEntity): String =
        "goods.inventory.dirty.v1:${entity.deptId}:${entity.targetType}:${entity.targetId}:${entity.specId}"

    /**
     * Commits deltas for one shop: it resolves a write authority, updates the prepared rows and
     * writes their dirty markers in one ConfirmedLocalMutation. Afterwards it dispatches the
     * changed rows in the background. An empty list returns after the token check, and a
     * non-positive targetId throws before any write.
     */
    fun applyDeltas(
        database: CoreRoomDatabase,
        allDeltas: ArrayList<GoodsInventoryDelta>,
        sourceJson: String? = null,
        expectedShopToken: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority? = null
    ) {
        val deptId = expectedShopToken.shopId
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (allDeltas.isEmpty()) return
        allDeltas.forEach {
            require(it.targetId > 0L) { "库存增量包含无效目标" }
        }
        // Inside an open transaction the authority must come from the caller; without one, check
        // throws.
        val inTransaction = database.inTransaction()
        val effectiveAuthority = authority ?: run {
            check(!inTransaction) {
                 "外层库存/订单事务必须显式传入写权，禁止在 Room 写锁内查询同步 manager"
            }
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(deptId).also {
                GoodsInventoryWriteAuthorityRegistry.requireCurrent(it)
            }
        }
            // Whether passed in or looked up, the authority must belong to this shop.
            require(effectiveAuthority.shopId == deptId) {
                "库存写权店铺不匹配 expected=$deptId actual=${effectiveAuthority.shopId}"
            }
        // A passed authority is rechecked only outside a transaction; inside one it is used as
        // given.
        if (authority != null && !inTransaction) {
            GoodsInventoryWriteAuthorityRegistry.requireCurrent(effectiveAuthority)
        }
        var publishedEntities = emptyList<GoodsInventoryEntity>()
        // An empty validator, because the token and authority were checked above.
        val noValidation: () -> Unit = {}
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$expectedShopToken database=${System.identityHashCode(database)}"
        ) {
            ConfirmedLocalMutation.run(
                database,
                expectedShopToken,
                noValidation
            ) {
                // prepareDeltas runs before any update, so a failed availability check throws
                // before a row is written.
                val preparedDeltas = prepareDeltas(database, allDeltas, expectedShopToken)
                preparedDeltas.forEach { database.goodsInventoryDao().update(it.after) }
                // Dirty markers are written in the same transaction as the updated rows.
                database.coreKeyValueDao().insertOrReplaceAll(
                    prepareDirtyMarkers(ArrayList(preparedDeltas.map { it.after }))
                )
                // Only the rows that were actually updated are published.
                publishedEntities = preparedDeltas.map { it.after }
            }
        }
        // Dispatch runs later on mutationPublishScope. applyDeltas returns without waiting, and a
        // failure there does not reach this caller.
        if (publishedEntities.isNotEmpty()) {
            mutationPublishScope.launch {
                GoodsInventoryReportManager.dispatchInventoryChangedSnapshot(
                    database,
                    sourceJson ?: "inventory_deltas",
                    deptId,
                    expectedShopToken,
                    publishedEntities
                )
            }
        }
    }

    /**
     * Refreshes the cache after a commit. When the refresh throws, it logs and returns false,
     * rethrowing only cancellation, so a cache error does not surface as a failed write.
     */
    fun publishCommittedInventoryStateBestEffort(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        source: String
    ): Boolean =
        runCatching {
            ShopDataScope.requireUnchanged(expectedShopToken)
            refreshCache(database, expectedShopToken)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                TAG,
                "inventory committed cache publication failed source=$source " +
                    "shopId=${expectedShopToken.shopId}",
                error
            )
        }.isSuccess

    /**
     * Drops the published cache; the request counter moves on so a refresh that started before
     * cannot publish afterwards.
     */
    fun clear() {
        // The counter increment and the reset happen together under cacheLock.
        synchronized(cacheLock) {
            cacheRequests.incrementAndGet()
            publishedCacheState = GoodsInventoryCacheState()
        }
        // The revision moves even when the cache was already empty.
        mutableCacheRevisionFlow.update { it + 1L }
    }

    /** Deletes the shop's dirty-inventory markers without checking the scope again. */
    fun clearDirtyMonitorUnchecked(token: ShopDataScopeToken) {
        // The trailing colon keeps shop 7 from also matching the markers of shop 70.
        CoreDatabaseManager.database.coreKeyValueDao()
            .deleteByKeyPrefix("goods.inventory.dirty.v1:${token.shopId}:")
    }

    /**
     * Rebuilds the whole cache for the token from all of the shop's rows and the active lock
     * totals. The request number, taken first, lets a later request or a clear supersede this one.
     */
    fun refreshCache(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {}
    ) {
        // Taken before any read, so a request that starts later always holds a larger number than
        // this one.
        val requestId = cacheRequests.incrementAndGet()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // The cleanup job may itself call refreshCache after deleting locks.
        scheduleExpiredLockCleanup(database, expectedShopToken)
        CoreErrorLogStore.sync(
            "inventory.refresh_cache",
            "shopId=${expectedShopToken.shopId}"
        ) {
            // Rows and lock totals are read one after the other, outside a transaction; the
            // validateExecution call between them lets the caller stop in between.
            val entities = database.goodsInventoryDao().getAll(expectedShopToken.shopId)
            validateExecution()
            val lockedTotals = loadActiveLockOccupancy(database, expectedShopToken.shopId)
            // Publication happens only while the token is unchanged. The reducer returns null when
            // it does not publish, and the revision then stays the same.
            ShopDataScope.withUnchanged(expectedShopToken) {
                // Only the newest refresh request may publish its state.
                val publishedState =
                    GoodsInventoryCacheStateReducer.publishSnapshot(
                        cacheLock,
                        { publishedCacheState },
                        { publishedCacheState = it },
                        expectedToken = expectedShopToken,
                        sourceDatabase = database,
                        entities = entities,
                        expectedGeneration = requestId,
                        currentGeneration = { cacheRequests.get() },
                        lockedTotals = lockedTotals,
                        entitySnapshot = ::toSnapshot,
                        keyFor = { cacheKey(it.targetType, it.targetId) }
                    )
                if (publishedState != null) {
                    mutableCacheRevisionFlow.update { it + 1L }
                }
            }
        }
    }

    /**
     * Recomputes the cached snapshots from the published rows and freshly read lock totals without
     * rereading inventory rows. It falls back to a full refreshCache when there is no matching
     * published state or when the reducer rejects the patch.
     */
    fun refreshLockOccupancyCache(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val anchor = publishedCacheState
        if (
            anchor.sourceToken != expectedShopToken ||
            anchor.sourceDatabase !== database
        ) {
            // 没有完整的已发布库存事实时，锁重叠不是安全的只读修补输入。
            // 完整重建能够重新捕获商品/快照/占用以及发布代际。
            refreshCache(database, expectedShopToken)
            return
        }
        // A new generation, so a concurrent full refresh or clear can supersede this patch.
        val requestId = cacheRequests.incrementAndGet()
        val lockedTotals = loadActiveLockOccupancy(database, expectedShopToken.shopId)
        // Releasing a lock of 2 on a row with available 6 moves its remainToday from 4 to 6.
        val snapshots = anchor.entitiesByKey.values.mapNotNull {
            toSnapshot(it, lockedTotals)
        }.associateBy { cacheKey(it.targetType, it.targetId) }
        var needsFullRefresh = false
        ShopDataScope.withUnchanged(expectedShopToken) {
            val committed = GoodsInventoryCacheStateReducer.publishLockSnapshots(
                cacheLock,
                { publishedCacheState },
                { publishedCacheState = it },
                anchor,
                snapshots,
                requestId
            )
            if (committed) {
                // 锁释放也会改变 remainToday。通知必须跟随同一条 reducer
                // 提交，不能通过二次读取重新验证可能已被替换的缓存。
                mutableCacheRevisionFlow.update { it + 1L }
            } else {
                needsFullRefresh = true
            }
        }
        if (needsFullRefresh) {
            // 锁事实与库存事实已发生竞争。完整重建重新捕获两者，
            // 并由其通知自己提交的库存转换。
            refreshCache(database, expectedShopToken)
        }
    }

    /**
     * compareTo makes 1.0 and 1.00 equal, where equals would not. Two nulls are equal, and one
     * null against a value is not.
     */
    fun sameDecimalValue(first: BigDecimal?, second: BigDecimal?): Boolean {
        if (first != null && second != null) {
            return first.compareTo(second) == 0
        }
        return first == second
    }

    /**
     * Starts at most one background purge of expired locks per (database, token) pair. The cache
     * is refreshed only when the purge deleted a row, and failures inside the job are logged
     * rather than thrown.
     */
    private fun scheduleExpiredLockCleanup(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken
    ) {
        val key = database to expectedShopToken
        // add returns false while a job for the pair is still registered; the check and the insert
        // happen under one lock.
        val added = synchronized(expiredLockCleanupInProgress) {
            expiredLockCleanupInProgress.add(key)
        }
        if (!added) return
        // If launch itself throws, the key is removed so a later call can try again.
        val job = try {
            mutationPublishScope.launch {
                try {
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    val expiredBefore =
                        CoreTimeManager.formatUtcDateTime(System.currentTimeMillis() - LOCK_ACTIVE_WINDOW_MILLIS)
                    val deleted = database.goodsInventoryLockDao()
                        .deleteExpired(expectedShopToken.shopId, expiredBefore)
                    if (deleted > 0) {
                        // This nested refresh reaches scheduleExpiredLockCleanup while the pair is
                        // still registered, so it does not start a second job.
                        refreshCache(database, expectedShopToken)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(TAG, "过期库存锁清理失败", error)
                }
            }
        } catch (error: Exception) {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(key)
            }
            throw error
        }
        // Runs whether the job completed, failed or was cancelled, freeing the pair for the next
        // call.
        job.invokeOnCompletion {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(key)
            }
        }
    }

    /**
     * Immutable cache state, replaced whole by GoodsInventoryCacheStateReducer. The default
     * instance has a null token and database, so it matches no request in loadAvailableCount or
     * refreshLockOccupancyCache.
     */
    internal data class GoodsInventoryCacheState(
        val shopId: Long? = null,
        val revision: Long = 0L,
        val snapshots: Map<String, GoodsInventorySnapshot> = emptyMap(),
        val entitiesByKey: Map<String, GoodsInventoryEntity> = emptyMap(),
        val targetEntitiesByKey: Map<String, GoodsInventoryEntity> = emptyMap(),
        val sourceToken: ShopDataScopeToken? = null,
        val sourceDatabase: CoreRoomDatabase? = null,
        val request: Long = 0L,
    )

    /**
     * Pairs a lock request with the conflict found for it.
     */
    data class LockCapResult(
        val request: GoodsInventoryLockRequest,
        val lockConflict: GoodsInventoryLockConflict,
    )

    /** 过期库存锁清理任务的执行体：在跟踪的店铺事务中释放过期锁。 */
    private fun cleanupExpiredLocks(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        /**
         * The delete runs inside trackShopTransaction with nothing to do after commit, and the
         * deleted count is not used.
         */
        trackShopTransaction(
            database,
            token,
            onCommitted = {},
            block = {
                database.goodsInventoryLockDao().deleteExpired(
                    token.shopId,
                    CoreTimeManager.formatUtcDateTime(System.currentTimeMillis() - LOCK_ACTIVE_WINDOW_MILLIS)
                )
            },
        )
    }

    /** 以 "shop-transaction" 跟踪标签在 [database] 的事务中执行 [block]，提交后调用 [onCommitted]。 */
    private fun trackShopTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        onCommitted: () -> Unit,
        block: () -> Unit,
    ) {
        // Uses the same tracking label format as applyDeltas.
        CoreAppUpdateBusinessWork.track(
            "shop-transaction token=$token database=${System.identityHashCode(database)}"
        ) {
            ShopDataScope.requireUnchanged(token)
            // onCommitted runs only after runInTransaction returns normally; a throwing block
            // rolls back and skips it.
            database.runInTransaction(Runnable { block() })
            onCommitted()
        }
    }

    /** 主机本地授权时，逐页重放已保存的会员充值支付记录，并提交已支付的记录。 */
    private suspend fun cleanupPaidRecharges(
        database: CoreRoomDatabase?,
        shopToken: ShopDataScopeToken?,
    ) {
        // A null token returns without work. A non-local authority also returns, before the
        // database is checked, so a null database throws only under local authority.
        if (shopToken == null) return
        ShopDataScope.requireUnchanged(shopToken)
        if (
            OrderSyncBridge.resolveOrderMutationAuthority(shopToken) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) return
        val targetDatabase = checkNotNull(database)
        MasterMemberRechargeStore.requireMaster(shopToken)
        val dao = targetDatabase.coreKeyValueDao()
        val prefix = "master_recharge_payment:v1:${shopToken.shopId}:"
        // Paging position: it starts as an empty string, and each page's last key becomes the
        // start of the next request.
        var after = ""
        while (true) {
            // Master status is required before and after each page read, so losing it mid-loop
            // stops the replay with an exception.
            MasterMemberRechargeStore.requireMaster(shopToken)
            val rows = dao.getByKeyPrefixPage(128, prefix, after)
            MasterMemberRechargeStore.requireMaster(shopToken)
            if (rows.isEmpty()) break
            rows.forEach { row ->
                try {
                    // Each stored value must be a JSON object holding a "payment" object.
                    val payment = JSONObject(row.value)
                        .getJSONObject("payment")
                    val result = PayStatus.decodeResult(payment)
                    val receiptId = requireNotNull(result.id)
                    val receipt = requireReceipt(receiptId.toLong(), targetDatabase, shopToken)
                    // Only a receipt whose verifiedStatus is "PAID" is committed; other receipts
                    // are left in place.
                    if (receipt.optString("verifiedStatus") == "PAID") {
                        MasterMemberRechargeStore.commitPaid(
                            requireNotNull(result.id).toLong(),
                            targetDatabase,
                            shopToken,
                        )
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (error: Throwable) {
                    CoreLogger.e("mMember", "恢复充值失败 key=${row.key} body=${row.value}", error)
                }
            }
            after = rows.last().key
        }
    }

    /**
     * Returns the stored values under the shop's recovery prefix, after checking that the token is
     * unchanged.
     */
    internal fun loadRecoveryValues(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): List<String> {
        ShopDataScope.requireUnchanged(scope)
        return database.coreKeyValueDao()
            .getByKeyPrefix(MasterBusinessHandoff.recoveryPrefix(scope.shopId))
            .map { it.value }
    }

    /**
     * True when the shop has any pending offline business request or any dirty inventory marker.
     */
    internal fun hasPendingOfflineWork(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): Boolean = database.coreKeyValueDao()
        .getByKeyPrefix("offline_business_request:${scope.shopId}:")
        .isNotEmpty() || database.coreKeyValueDao()
        .getByKeyPrefix("goods.inventory.dirty.v1:${scope.shopId}:")
        .isNotEmpty()

    /**
     * Parses the stored export with fastjson; a missing key gives null.
     */
    internal fun loadMasterHandoffExport(
        database: CoreRoomDatabase,
        scope: ShopDataScopeToken,
    ): com.alibaba.fastjson.JSONObject? = database.coreKeyValueDao()
        .getByKey("master_handoff_export:${scope.shopId}")
        ?.value
        ?.let(JSON::parseObject)
}
