package com.selvero.xyxpos.core.data.order

import androidx.compose.ui.unit.DpKt
import androidx.room.util.CursorUtil
import androidx.tracing.Trace
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 商家审核队列：按门店缓存待审核的订单明细，并发布审核自动弹框事件。
 */
object OrderApproveQueueManager {

    @Volatile
    var initialized = false

    @Volatile
    var initializedShopId: Long? = null

    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("OrderApproveQueueManager"),
    )

    val initializeLock = Any()

    val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()

    val reliableSnapshotDetailIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    // 审核自动弹框事件：已发布的明细 id、事件序号与最新事件
    val autoOpenEventStore = Dispatcher()

    /**
     * 桌台投影是否需要修复：桌台仍在使用中，且按当前订单重新合并后的桌台记录与库中不同。
     */
    fun deskProjectionNeedsRepair(
        skipDeskCheck: Boolean,
        database: CoreRoomDatabase,
        shopId: Long,
        entity: OrderInfoEntity?,
    ): Boolean {
        if (skipDeskCheck || entity == null) {
            return false
        }
        val deskRecordId = entity.deskRecordId ?: return false
        val deskRecord = database.deskRecordDao().getById(deskRecordId, shopId) ?: return false
        // Closed desks and desks that are empty or waiting to be cleaned are never reported as
        // needing repair.
        if (deskRecord.status == false || deskRecord.deskFlowStatus in setOf("EMPTY", "TO_BE_CLEANED")) {
            return false
        }
        val deskOrders = database.orderInfoDao().getByDeskRecordId(deskRecordId, shopId)
        // The stored record is merged with itself and the current orders. Any difference from the
        // stored record means the projection is stale.
        return OrderRemoteSnapshotItems.mergeDeskRecord(
            deskRecord,
            deskRecord,
            CursorUtil.canEnterPostSettlementCleanup(deskOrders.map { it.orderStatus }),
            entity.settleTime,
            deskOrders,
        ) != deskRecord
    }

    /**
     * 支付投影是否需要修复：终态订单按支付记录推算的实收金额与库中实收金额不一致。
     */
    fun paymentProjectionNeedsRepair(
        database: CoreRoomDatabase,
        orderId: Long,
        shopId: Long,
        entity: OrderInfoEntity?,
    ): Boolean {
        if (entity == null) {
            return false
        }
        val actualAmount = entity.actualAmount
        val status = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        if (!OrderLifecycleStatus.terminalStatuses.contains(status)) {
            return false
        }
        val projectedAmount = OrderPaymentSummaryPolicy.projectedActualAmount(
            actualAmount,
            database.orderPaymentDao().getByOrderId(orderId, shopId),
        ) ?: return false
        // Once a projected amount exists, a null stored amount always counts as needing repair.
        return actualAmount == null || projectedAmount.compareTo(actualAmount) != 0
    }

    fun initialize() {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val shopId = token.shopId
        // Calling again for the same shop does nothing. A shop change clears the queue before
        // marking it initialized, and the reload uses the token captured above.
        synchronized(initializeLock) {
            if (initialized && initializedShopId == shopId) {
                return
            }
            clearQueue()
            initialized = true
            initializedShopId = shopId
        }
        scope.launch {
            loadFromDatabase(database, token)
        }
    }

    fun isApprovalAreaVisible(
        detail: OrderInfoDetailEntity,
        info: OrderInfoEntity?,
        orderType: String?,
    ): Boolean {
        // Orders in a terminal status are never shown in the approval area.
        if (OrderLifecycleStatus.terminalStatuses.any { it.storageValue == info?.orderStatus }) {
            return false
        }
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager \u7f3a\u5c11\u5e94\u7528\u4e0a\u4e0b\u6587\uff0c\u8bf7\u5148\u5728 Application \u4e2d\u8c03\u7528 prepare(context)")
        val settings = TableDisplayAreaSettingsStore.read(applicationContext)
        // A SELF source on the detail takes precedence over the order's source.
        val orderSource = if (detail.source == "SELF") {
            detail.source
        } else {
            info?.orderSource ?: detail.source
        }
        val deskAreaId = info?.deskAreaId
        val selectedAreaIds = settings.selectedAreaIds
        // With no selected areas, and for self-service, no-table and takeout orders, the detail is
        // always shown. Otherwise the desk area must be selected, and a null area hides it.
        if (selectedAreaIds.isEmpty() || orderSource == "SELF" ||
            orderType == "NO_TABLE_IN" || orderType == "TAKE_OUT" ||
            selectedAreaIds.isEmpty()
        ) {
            return true
        }
        return deskAreaId != null && selectedAreaIds.contains(deskAreaId)
    }

    fun isCurrentShopDetail(detail: OrderInfoDetailEntity): Boolean {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        val detailId = detail.id
        val orderId = detail.orderId
        return Trace.allows(
            currentShopId,
            detail.deptId,
            detailId,
            orderId,
            detailId != null && reliableSnapshotDetailIds.contains(detailId),
            detail.sourceSn,
        ) {
            if (orderId == null || currentShopId == null) {
                null
            } else {
                CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, currentShopId)
            }
        }
    }

    suspend fun loadFromDatabase(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        receiveSources: Set<String>? = null,
    ) = withContext(Dispatchers.IO) {
        val shopId = token.shopId
        // Receive sources are read once for the whole load instead of once per detail.
        val effectiveReceiveSources = receiveSources ?: readConfiguredReceiveSources(shopId)
        database.orderInfoDetailDao().getPendingApproveDetailsForShop(shopId).forEach { detail ->
            merge(detail, receiveSources = effectiveReceiveSources)
        }
    }

    fun logBackendProjectionIgnored(
        shopId: Long,
        orderId: Long,
        reason: String?,
    ): BackendOrderProjectionResult {
        CoreLogger.e(
            "ApproveQueue",
            "后台数据未写入，保留已有事实 shopId=$shopId orderId=$orderId reason=$reason",
            null,
        )
        return BackendOrderProjectionResult(
            disposition = BackendOrderProjectionDisposition.IGNORED,
            reason = reason,
        )
    }

    /**
     * 返回明细是否新加入队列
     */
    fun merge(
        entity: OrderInfoDetailEntity,
        autoPopup: Boolean = false,
        orderType: String? = null,
        receiveSources: Set<String>? = null,
        orderInfoById: Map<Long, OrderInfoEntity>? = null,
        isApprovalAreaVisible: Boolean? = null,
    ): Boolean {
        val id = entity.id ?: return false
        if (!isCurrentShopDetail(entity)) {
            return false
        }
        val shopId = entity.deptId ?: return false
        val effectiveReceiveSources = receiveSources ?: readConfiguredReceiveSources(shopId)
        // When a map is supplied, a missing order id gives null order info; the database is not
        // queried.
        val currentOrderInfo = if (orderInfoById != null) {
            orderInfoById[entity.orderId]
        } else {
            entity.orderId?.let { orderId ->
                CoreDatabaseManager.database.orderInfoDao().getByIdForShop(orderId, shopId)
            }
        }
        val effectiveOrderType = orderType ?: currentOrderInfo?.orderType
        val approvalAreaVisible = isApprovalAreaVisible ?: OrderApproveQueueManager.isApprovalAreaVisible(
            detail = entity,
            info = currentOrderInfo,
            orderType = effectiveOrderType,
        )
        if (!approvalAreaVisible ||
            !DpKt.isVisible(effectiveReceiveSources, entity.source, effectiveOrderType)
        ) {
            // A detail that is no longer visible is dropped, and the count is refreshed only if it
            // was actually queued.
            if (queue.remove(id) != null) {
                refreshCurrentAndCount()
            }
            return false
        }
        val approveStatus = entity.approveStatus
        return if (approveStatus == "INIT") {
            // putIfAbsent keeps the entry already queued, so the result is true only on first
            // insertion and the count is refreshed only then.
            val inserted = queue.putIfAbsent(id, entity) == null
            if (inserted) {
                refreshCurrentAndCount()
            }
            if (autoPopup) {
                // The duplicate check, sequence increment and event publish share one lock, so
                // each detail id yields at most one auto-open event, and sequence numbers follow
                // publish order.
                val event = synchronized(autoOpenEventStore) {
                    if (id <= 0L) {
                        throw IllegalArgumentException("\u5ba1\u6838\u6279\u6b21\u4e3b\u952e\u65e0\u6548")
                    }
                    @Suppress("UNCHECKED_CAST")
                    if (!(autoOpenEventStore.readyAsyncCalls as HashSet<Long>).add(id)) {
                        null
                    } else {
                        val newEvent = OrderApprovalAutoOpenEvent(
                            (autoOpenEventStore.executorServiceOrNull as AtomicLong).incrementAndGet(),
                            id,
                        )
                        @Suppress("UNCHECKED_CAST")
                        (autoOpenEventStore.runningAsyncCalls as MutableStateFlow<OrderApprovalAutoOpenEvent?>).value =
                            newEvent
                        newEvent
                    }
                }
                if (event != null) {
                    CoreLogger.i(
                        "ApproveQueue",
                        "发布审核自动弹框 detailId=$id orderId=${entity.orderId} insertedIntoQueue=$inserted",
                    )
                    // The token is captured here so the background fetch runs for the shop that
                    // was current when the event was published.
                    val token = ShopDataScope.captureToken()
                    scope.launch {
                        fetchAndSaveOrderDetail(token, entity)
                    }
                }
            }
            inserted
        } else {
            // Any status other than INIT clears the id from the queue, the snapshot set and the
            // event store, so a later return to INIT can pop up again.
            val removed = queue.remove(id) != null
            reliableSnapshotDetailIds.remove(id)
            autoOpenEventStore.remove(id)
            if (removed) {
                refreshCurrentAndCount()
            }
            false
        }
    }
}
