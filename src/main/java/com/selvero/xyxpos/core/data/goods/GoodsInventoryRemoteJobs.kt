package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.requireBooleanSuccess
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Identity and sort code of one inventory row: its target type, target and spec. */
internal val GoodsInventoryEntity.goodsCode: String
    get() = "$targetType:$targetId:$specId"

/** Which way a remote job carries data. */
enum class CoreRemoteJobDirection {
    OUTBOUND,
}

/** A claimed remote job; releasing it lets the next claim of the same resource through. */
interface CoreRemoteJobClaim {
    fun release()
}

/**
 * Runs one remote job at most once at a time per resource: without a claim the busy answer is
 * returned; with it the block pushes the job, and the state read back afterwards ([verify])
 * decides the result. The claim is released however the block ends.
 */
object CoreIdempotentRemoteOperation {
    suspend fun <J : CoreRemoteJobClaim, R> run(
        claim: suspend () -> J?,
        onBusy: suspend () -> R,
        block: suspend (J) -> R,
        verify: suspend () -> R,
    ): R {
        val job = claim() ?: return onBusy()
        try {
            block(job)
            return verify()
        } finally {
            job.release()
        }
    }
}

/** The claimed inventory report: the request built from the records it was claimed (or refreshed) with. */
class GoodsInventoryRemoteJob internal constructor(
    internal val database: CoreRoomDatabase,
    val direction: CoreRemoteJobDirection,
    val resourceId: String,
    var mode: GoodsInventoryReportRequest,
    var targetRecords: List<GoodsInventoryEntity>,
) : CoreRemoteJobClaim {
    override fun release() = GoodsInventoryRemoteJobPolicy.release(this)
}

/** One inventory report ready to send: the shop scope, its trigger, its request and its rows. */
data class InventoryRemoteJob(
    val token: ShopDataScopeToken,
    val trigger: String,
    val request: GoodsInventoryReportRequest,
    val records: List<GoodsInventoryEntity>,
)

object GoodsInventoryRemoteJobPolicy {
    private val claims = HashMap<Triple<CoreRoomDatabase, CoreRemoteJobDirection, String>, GoodsInventoryRemoteJob>()

    /** Claims [resourceId] of [db] for a report of [dirtyRecords]; null while another job holds it. */
    fun claim(
        mode: GoodsInventoryReportRequest,
        dirtyRecords: List<GoodsInventoryEntity>,
        db: CoreRoomDatabase,
        direction: CoreRemoteJobDirection,
        resourceId: String,
    ): GoodsInventoryRemoteJob? = synchronized(claims) {
        val key = Triple(db, direction, resourceId)
        if (claims.containsKey(key)) {
            null
        } else {
            GoodsInventoryRemoteJob(db, direction, resourceId, mode, dirtyRecords).also { claims[key] = it }
        }
    }

    internal fun release(job: GoodsInventoryRemoteJob) {
        synchronized(claims) {
            val key = Triple(job.database, job.direction, job.resourceId)
            if (claims[key] === job) claims.remove(key)
        }
    }

    /** Rebuilds the job's request from the rows read now, under the job's shop and trigger. */
    fun refresh(job: GoodsInventoryRemoteJob, source: List<GoodsInventoryEntity>, db: CoreRoomDatabase) {
        require(job.database === db) { "库存上报任务数据库不匹配" }
        job.mode = GoodsInventoryMode.create(job.mode.shopId, job.mode.trigger, source)
        job.targetRecords = source
    }

    fun toRemoteJob(
        job: GoodsInventoryRemoteJob,
        latestRecords: List<GoodsInventoryEntity>,
        token: ShopDataScopeToken,
        trigger: String,
    ): InventoryRemoteJob {
        require(job.mode.shopId == token.shopId) { "库存上报任务店铺不匹配" }
        require(latestRecords == job.targetRecords) { "库存上报任务快照已变化" }
        return InventoryRemoteJob(token, trigger, job.mode, latestRecords)
    }
}

/**
 * Sends inventory reports to the backend one at a time: each row goes to setInventory unless the
 * backend already confirmed that row version, and is then marked confirmed and its dirty marker
 * (at the version sent) removed in one shop transaction. Rows a pending local mutation still
 * holds are left for later.
 */
class InventoryRemoteJobScheduler {
    private val mutex = Mutex()

    suspend fun push(job: InventoryRemoteJob, database: CoreRoomDatabase): InventoryReportOutcome = mutex.withLock {
        withContext(Dispatchers.IO) {
            val token = job.token
            val shopId = token.shopId
            ShopDataScope.requireUnchanged(token)
            val blocked = ConfirmedLocalMutation.blockedInventoryReportTargets(
                database,
                token,
                job.records.mapTo(HashSet()) { it.targetType to it.targetId },
            )
            val api = CoreNetwork.createService(GoodsManageApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
            val dao = database.coreKeyValueDao()
            var outcome = InventoryReportOutcome.CONFIRMED
            for (record in job.records) {
                if ((record.targetType to record.targetId) in blocked) {
                    outcome = InventoryReportOutcome.WAITING
                    continue
                }
                val item = GoodsInventoryMode.create(shopId, job.trigger, listOf(record)).items.single()
                val confirmedMarker = if (item.version > 0) marker(record) else null
                if (confirmedMarker == null || dao.getByKey(confirmedMarker.key)?.value != confirmedMarker.value) {
                    val targetType = requireNotNull(
                        GoodsInventoryTargetType.entries.firstOrNull { it.value == record.targetType || it.name == record.targetType },
                    ) { "库存目标类型无效 ${record.targetType}" }
                    val request = GoodsInventoryUpdateRequest(
                        deptId = shopId,
                        id = record.targetId,
                        type = when (targetType) {
                            GoodsInventoryTargetType.GOODS -> GoodsInventoryUpdateType.GOODS
                            GoodsInventoryTargetType.SPECIFICATION -> GoodsInventoryUpdateType.SPECIFICATION
                            GoodsInventoryTargetType.INGREDIENT -> GoodsInventoryUpdateType.INGREDIENT
                            GoodsInventoryTargetType.PACKAGE -> GoodsInventoryUpdateType.PACKAGE
                        },
                        stockStrategy = if (item.todayRemainingCount.signum() < 0) {
                            GoodsInventoryStockStrategy.UNLIMITED
                        } else {
                            GoodsInventoryStockStrategy.NORMAL
                        },
                        count = item.todayRemainingCount.takeIf { it.signum() >= 0 },
                    )
                    ShopDataScope.requireUnchanged(token)
                    api.setInventory(request)
                        .timeout(10L, TimeUnit.SECONDS)
                        .blockingGetNetwork()
                        .use { it.string() }
                        .let(::requireBooleanSuccess)
                    CoreLogger.i("GoodsInv", "库存上报已确认 trigger=${job.trigger} shopId=$shopId item=$item")
                }
                ShopDataScope.transaction(database, token) {
                    confirmedMarker?.let { dao.insertOrReplace(it) }
                    dao.deleteByKeyAndValue(GoodsInventoryManager.dirtyMarkerKey(record), (record.version ?: 0).toString())
                }
            }
            outcome
        }
    }
}

internal val inventoryRemoteJobScheduler = InventoryRemoteJobScheduler()
