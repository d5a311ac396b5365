package com.selvero.xyxpos.core.data.order

import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Dispatcher

/**
 * 🔥 订单审核队列管理器
 */
object OrderApproveQueueManager {

    /**
     * 应用级后台协程作用域。
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("OrderApproveQueueManager")
    )
    private val initializeLock = Any()
    private val reconciliationLock = kotlinx.coroutines.sync.Mutex()
    private val orderRefreshGate = AppViewModelStore(9)
    private val approvalRefreshGate = AppViewModelStore(9)

    /**
     * 队列（可并发读写避免锁阻塞）
     */
    private val queue: ConcurrentHashMap<String, OrderApproveTask> = ConcurrentHashMap()
    private val reliableSnapshotDetailIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * 当前展示任务
     */
    private val _current = MutableStateFlow<OrderApproveTask?>(null)

    /**
     * 未处理数量
     */
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    /**
     * 队列内容变更版本
     */
    private val _contentRevision = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = _contentRevision.asStateFlow()

    /**
     * 自动打开事件
     */
    private val autoOpenEventStore = Dispatcher(11)
    val autoOpenEvent = autoOpenEventStore.runningSyncCalls

    /**
     * API服务（懒加载）
     */
    private val apiService: NetworkApiService? by lazy(LazyThreadSafetyMode.NONE) {
        LYSRetrofitClient.getApiService()
    }

    /**
     * 是否已初始化
     */
    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var initializedShopId: Long? = null

    /**
     * 返回当前店铺可用于本地投影的库存写入权限；作用域已变化、非本地权限模式或权限不可用时返回 null。
     */
    private fun currentBackendProjectionAuthorityOrNull(token: ShopDataScopeToken): GoodsInventoryWriteAuthority? {
        val unchanged = try {
            ShopDataScope.requireUnchanged(token)
            true
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being read as a
            // changed scope. Any other failure counts as a changed scope and yields null.
            if (e is CancellationException) throw e
            false
        }
        if (!unchanged) return null
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val shopId = token.shopId
        if (mode != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return null
        val authority = try {
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            null
        }
        // An authority registered for a different shop is discarded, so a stale registry entry
        // never projects into this token's shop.
        if (authority == null || authority.shopId != shopId) return null
        // Only ServingMaster is returned. Unavailable yields null, the same as every other refusal
        // above.
        return when (authority) {
            is GoodsInventoryWriteAuthority.ServingMaster -> authority
            is GoodsInventoryWriteAuthority.Unavailable -> null
        }
    }

    /**
     * 为审批明细加载订单、审核快照及展示用订单类型。
     * 订单类型优先取订单本身（非空白），否则取审核快照中的展示类型。
     */
    private fun loadApprovalSourceContext(
        shopId: Long,
        database: CoreRoomDatabase,
        details: List<OrderInfoDetailEntity>
    ): ApprovalQueueSourceContext {
        // Empty input returns empty results without touching the database.
        if (details.isEmpty()) {
            return ApprovalQueueSourceContext(emptyMap(), emptySet(), emptyMap())
        }
        // Null or non-positive detail ids are never queried, so those details get no snapshot.
        val detailIds = details.mapNotNull { detail -> detail.id?.takeIf { it > 0L } }
        val snapshotsByDetailId: Map<Long, OrderAuditRequestSnapshotEntity> = if (detailIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderAuditRequestSnapshotDao()
                .getByDetailIds(shopId, detailIds)
                .associateBy { it.detailId }
        }
        // Distinct ids mean an order shared by several details is fetched once.
        val orderIds = details.mapNotNull { detail -> detail.orderId?.takeIf { it > 0L } }.distinct()
        val ordersById: Map<Long, OrderInfoEntity> = if (orderIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderInfoDao()
                .getByIdsForShop(shopId, orderIds)
                .mapNotNull { order -> order.id?.let { it to order } }
                .toMap()
        }
        val orderTypesByDetailId: Map<Long, String?> = details.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            // A blank order type, such as all spaces, falls back to the snapshot's display type
            // and may end up null.
            val orderType = detail.orderId?.let { ordersById[it] }?.orderType?.takeUnless { it.isBlank() }
                ?: snapshotsByDetailId[detailId]?.displayOrderType
            detailId to orderType
        }.toMap()
        // The second argument holds only the ids of details that have a snapshot, not the
        // snapshots.
        return ApprovalQueueSourceContext(ordersById, snapshotsByDetailId.keys, orderTypesByDetailId)
    }

}
