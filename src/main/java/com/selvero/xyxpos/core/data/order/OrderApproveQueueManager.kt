package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.generated.dao.OrderInfoDetailDao
import com.selvero.xyxpos.core.data.member.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.requireCurrentBackendProjectionAuthority
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.sync.pickup.read
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.core.data.goods.parse
import com.selvero.xyxpos.core.data.order.shouldApprove
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.order.projectBackendChange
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
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref
import java.math.BigDecimal
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.network.requireSuccess
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 🔥 订单审核队列管理器
 */
object OrderApproveQueueManager {
    /**
     * 应用级后台协程作用域。
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("OrderApproveQueueManager")
    )
    /**
     * Monitor for initialize's check-and-set of initialized and initializedShopId, so that two
     * callers for the same shop clear the queue only once and never interleave a clear with the
     * flag update.
     */
    val initializeLock = Any()
    /**
     * In this object it is taken only by refreshImportedLocalSnapshot, so those reloads run one
     * after another and each one's two scope checks bracket a complete loadFromDatabase.
     */
    private val reconciliationLock = kotlinx.coroutines.sync.Mutex()
    /**
     * fetchAndSaveOrderDetail runs its projection through runExclusive on this gate, keyed by the
     * pair (shopId, orderId), so two projections of the same order never overlap while different
     * orders can run side by side.
     */
    val orderRefreshGate = AppViewModelStore(9)
    private val approvalRefreshGate = AppViewModelStore(9)

    /**
     * 队列（可并发读写避免锁阻塞）
     */
    val queue = ConcurrentHashMap<Long, OrderInfoDetailEntity>()
    /**
     * A concurrent set of detail ids whose membership is handed to Trace.allows in
     * isCurrentShopDetail; each path here that drops a detail from the queue (remove, merge,
     * backfill, clearQueue) drops its id from this set as well.
     */
    val reliableSnapshotDetailIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * 当前展示任务
     */
    private val _current = MutableStateFlow<OrderInfoDetailEntity?>(null)

    /**
     * 未处理数量
     */
    private val _count = MutableStateFlow(0)
    /**
     * Holds the number of queue entries that passed isCurrentShopDetail at the last
     * refreshCurrentAndCount, so entries of another shop stay in the map but are not counted.
     */
    val count: StateFlow<Int> = _count.asStateFlow()

    /**
     * 队列内容变更版本
     */
    internal val _contentRevision = MutableStateFlow(0L)
    val contentRevision: StateFlow<Long> = _contentRevision.asStateFlow()

    /**
     * 自动打开事件
     */
    val autoOpenEventStore = OrderApprovalAutoOpenEventStore()
    val autoOpenEvent = autoOpenEventStore.runningSyncCalls


    /**
     * 是否已初始化
     */
    @Volatile
    var initialized: Boolean = false

    /**
     * The shop whose queue initialize last cleared; a call with any other shop id clears the queue
     * again and starts a new load.
     */
    @Volatile
    var initializedShopId: Long? = null

    /**
     * 返回当前店铺可用于本地投影的库存写入权限；作用域已变化、非本地权限模式或权限不可用时返回 null。
     */
    internal fun currentBackendProjectionAuthorityOrNull(token: ShopDataScopeToken): GoodsInventoryWriteAuthority? {
        // ShopDataScope.requireUnchanged reports a changed scope by throwing; any such failure
        // other than cancellation becomes false here, so the method answers null instead of
        // propagating the error.
        val unchanged = try {
            ShopDataScope.requireUnchanged(token)
            true
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            false
        }
        if (!unchanged) return null
        // The mutation mode is resolved only after the scope check; any mode other than
        // LOCAL_AUTHORITY means this device does not project locally and the result is null.
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val shopId = token.shopId
        if (mode != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return null
        // A registry failure is treated like a missing authority, while cancellation still
        // propagates so coroutine shutdown is not swallowed.
        val authority = try {
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            null
        }
        // An authority registered for a different shop is rejected, so a stale registry entry from
        // a previous shop can never authorize writes for the current token.
        if (authority == null || authority.shopId != shopId) return null
        // Only a ServingMaster authority is usable for projection; Unavailable yields null, the
        // same result as every other refusal above.
        return when (authority) {
            is GoodsInventoryWriteAuthority.ServingMaster -> authority
            is GoodsInventoryWriteAuthority.Unavailable -> null
        }
    }

    /**
     * 为审批明细加载订单、审核快照及展示用订单类型。
     * 订单类型优先取订单本身（非空白），否则取审核快照中的展示类型。
     */
    internal fun loadApprovalSourceContext(
        shopId: Long,
        database: CoreRoomDatabase,
        details: List<OrderInfoDetailEntity>
    ): ApprovalQueueSourceContext {
        // An empty batch list returns empty maps without touching the database.
        if (details.isEmpty()) {
            return ApprovalQueueSourceContext(emptyMap(), emptySet(), emptyMap())
        }
        // Ids that are null or not positive are left out of the snapshot query; for ids [5, null,
        // 0] only 5 is looked up.
        val detailIds = details.mapNotNull { detail -> detail.id?.takeIf { it > 0L } }
        // associateBy keeps the last snapshot if the DAO returns two for the same detail id.
        val snapshotsByDetailId: Map<Long, OrderAuditRequestSnapshotEntity> = if (detailIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderAuditRequestSnapshotDao()
                .getByDetailIds(shopId, detailIds)
                .associateBy { it.detailId }
        }
        // Order ids are deduplicated because several batches usually share one parent order.
        val orderIds = details.mapNotNull { detail -> detail.orderId?.takeIf { it > 0L } }.distinct()
        val ordersById: Map<Long, OrderInfoEntity> = if (orderIds.isEmpty()) {
            emptyMap()
        } else {
            database.orderInfoDao()
                .getByIdsForShop(shopId, orderIds)
                .mapNotNull { order -> order.id?.let { it to order } }
                .toMap()
        }
        // A detail without an id is dropped from this map entirely; for a detail whose order has
        // orderType "  " the blank value is skipped and the snapshot's displayOrderType is used
        // instead.
        val orderTypesByDetailId: Map<Long, String?> = details.mapNotNull { detail ->
            val detailId = detail.id ?: return@mapNotNull null
            val orderType = detail.orderId?.let { ordersById[it] }?.orderType?.takeUnless { it.isBlank() }
                ?: snapshotsByDetailId[detailId]?.displayOrderType
            detailId to orderType
        }.toMap()
        // The second argument carries only the detail ids that have a snapshot, not the snapshot
        // rows themselves.
        return ApprovalQueueSourceContext(ordersById, snapshotsByDetailId.keys, orderTypesByDetailId)
    }

    /**
     * Projects a remote approval detail into the local manual approval queue, or hands the order
     * to H5 automatic approval, then registers a reliable audit-request message.
     */
    private suspend fun processRemoteApprovalDetailLocked(
        database: CoreRoomDatabase,
        detail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource?
    ): BackendOrderProjectionResult {
        // The recovery source is confirmed before any read, so a superseded recovery run does no
        // work at all.
        source?.requireCurrent()
        // The creation time is parsed once here and used later when the audit-request payload is
        // encoded.
        val createdAtMillis = CoreTimeManager.parseStorageDateTimeMillis(detail.createTime)
        // A detail without id or parent order id cannot be queued or keyed and fails immediately
        // with an exception.
        val detailId = detail.id
            ?: throw IllegalStateException("\u5ba1\u6838\u8be6\u60c5\u7f3a\u5c11\u6709\u6548\u6279\u6b21\u7f16\u53f7")
        val orderId = checkNotNull(detail.orderId) {
            "\u5ba1\u6838\u8be6\u60c5\u7f3a\u5c11\u7236\u8ba2\u5355 detailId=$detailId"
        }
        val deptId = detail.deptId
        val shopId = token.shopId
        // The batch must belong to the token's shop and the current data scope; otherwise the
        // method throws before touching any row.
        check(deptId != null && deptId == shopId && ShopDataScope.contains(deptId)) {
            "\u5ba1\u6838\u8be6\u60c5\u4e0d\u5c5e\u4e8e\u5f53\u524d\u5e97\u94fa detailId=$detailId deptId=$deptId"
        }

        val detailDao = database.orderInfoDetailDao()
        // This read outside the transaction allows cheap early exits; the same checks are repeated
        // inside the transaction by decideBackendManualQueueInTransaction because the row may
        // change in between.
        val existing = detailDao.getById(detailId, shopId)
        // A stored row with this detail id under a different parent order is a conflict: the batch
        // leaves the queue and the result is IGNORED with a fixed reason code.
        if (existing != null && existing.orderId != orderId) {
            remove(detailId)
            return logBackendProjectionIgnored(shopId, orderId, "BACKEND_PROCESS_DETAIL_PARENT_CONFLICT")
        }
        // Any stored status other than INIT, for example PASS, means the batch was already
        // decided; it is removed from the queue and reported UNCHANGED.
        if (existing != null && existing.approveStatus != "INIT") {
            remove(detailId)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.UNCHANGED,
                "BACKEND_PROCESS_ALREADY_TERMINAL"
            )
        }
        // A soft-deleted audit-request snapshot marks the batch as finished, so it is never
        // brought back into the queue.
        val requestSnapshot = database.orderAuditRequestSnapshotDao().getIncludingDeleted(shopId, detailId)
        if (requestSnapshot != null && requestSnapshot.isDeleted) {
            remove(detailId)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.UNCHANGED,
                "BACKEND_PROCESS_ALREADY_DELETED"
            )
        }

        // The scope is checked again right before the write transaction opens.
        ShopDataScope.requireUnchanged(token)
        var decision: BackendProcessManualQueueDecision? = null
        // The decision is assigned inside the Runnable, hence the var; if the block throws,
        // runInTransaction rethrows, so requireNotNull below only sees a decision from a completed
        // transaction.
        database.runInTransaction(Runnable {
            decision = decideBackendManualQueueInTransaction(
                token, source, detailDao, detailId, orderId, detail, authority
            )
        })
        // Only UPSERT_INIT continues; the other two decisions remove the batch from the queue and
        // return without writing a snapshot or a message.
        when (requireNotNull(decision)) {
            BackendProcessManualQueueDecision.UPSERT_INIT -> Unit
            BackendProcessManualQueueDecision.TERMINAL_UNCHANGED -> {
                remove(detailId)
                return BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.UNCHANGED,
                    "BACKEND_PROCESS_MANUAL_ALREADY_TERMINAL"
                )
            }
            BackendProcessManualQueueDecision.CONFLICT -> {
                remove(detailId)
                return logBackendProjectionIgnored(shopId, orderId, "BACKEND_PROCESS_MANUAL_QUEUE_CONFLICT")
            }
        }

        // Orders that qualify for automatic approval skip the manual queue.
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
        val flowConfig = database.orderFlowConfigDao().getById(orderId, shopId)
        val payments = database.orderPaymentDao().getByOrderId(orderId, shopId)
        // The H5 automatic approval coordinator takes over when the order row exists and
        // shouldApprove agrees; the batch then skips the snapshot, the queue and the reliable
        // message, and the result is APPLIED.
        if (order != null && shouldApprove(order, detail, flowConfig, payments, token.shopId)) {
            H5AutomaticApprovalCoordinator.schedule(database, orderId, token, authority, source)
            return BackendOrderProjectionResult(
                BackendOrderProjectionDisposition.APPLIED,
                "BACKEND_ORDER_PROJECTION_APPLIED"
            )
        }

        // Only goods and packages tagged with this detail id are serialized, so the snapshot holds
        // just the items of this batch.
        val goodsJson = JSON.toJSONString(
            database.orderGoodsItemDao().getByOrderId(orderId, shopId).filter { it.detailId == detailId }
        )
        val packageJson = JSON.toJSONString(
            database.orderPackageItemDao().getByOrderId(orderId, shopId).filter { it.detailId == detailId }
        )
        // The JSON strings are parsed back only to test emptiness; a batch with neither goods nor
        // packages fails with an error.
        if (JSON.parseArray(goodsJson).isEmpty() && JSON.parseArray(packageJson).isEmpty()) {
            error("H5\u4eba\u5de5\u5ba1\u6838\u7f3a\u5c11\u53ef\u4fe1\u83dc\u54c1 detailId=$detailId")
        }
        // The null argument means there is no earlier presentation to fall back on for this new
        // request.
        val presentation = Impl23.resolveOrderAuditPresentation(
            database, orderId, detailId, token.shopId, null
        )
        // The snapshot write runs in its own transaction and re-checks the authority fence inside
        // it.
        database.runInTransaction(Runnable {
            persistManualAuditRequestInTransaction(
                token, source, database, detailId, orderId, goodsJson, packageJson, presentation, authority
            )
        })
        val payload = OrderApprovalManager.encodeDetailToJson(
            detail, goodsJson, packageJson, detail.createTime, createdAtMillis, presentation
        )
        // The order type is read again after the writes and passed to addFromBusinessMessage,
        // where it takes precedence over the order's own type as the display type.
        val orderType = database.orderInfoDao().getByIdForShop(orderId, shopId)?.orderType
        // The batch is queued only while the scope token is still unchanged.
        ShopDataScope.withUnchanged(token) {
            recordManualAuditPending(source, detail, orderType, database, token, orderId)
        }
        CoreLogger.i(
            "ApproveQueue",
            "H5\u6279\u6b21\u8fdb\u5165\u4eba\u5de5\u5ba1\u6838 detailId=$detailId orderId=$orderId"
        )

        try {
            source?.requireCurrent()
            // The business key is derived from the detail id, so detail 42 always maps to
            // approval_42 and repeated dispatches for one batch share a key.
            val result = OrderSyncBridge.dispatchBusinessMessage(
                type = BusinessMessageType.ORDER_AUDIT_REQUEST,
                payload = payload,
                orderId = orderId,
                businessKey = "approval_$detailId",
                shopId = token.shopId,
                scopeToken = token
            )
            // The recovery source is checked again after dispatch, and a blank message id counts
            // as a failure of the message registration.
            source?.requireCurrent()
            check(!result.messageId.isBlank()) {
                "H5\u4eba\u5de5\u5ba1\u6838\u53ef\u9760\u6d88\u606f\u672a\u88c5\u914d detailId=$detailId orderId=$orderId"
            }
            CoreLogger.i(
                "ApproveQueue",
                "H5\u4eba\u5de5\u5ba1\u6838\u5df2\u5199\u53ef\u9760\u6d88\u606f detailId=$detailId messageId=${result.messageId}"
            )
        } catch (e: Exception) {
            // On failure the payload is logged together with the error and the exception is
            // rethrown; the stored rows and the queue entry written above stay as they are.
            Toaster.logSyncFailure(
                "ApproveQueue",
                "H5\u4eba\u5de5\u5ba1\u6838\u53ef\u9760\u6d88\u606f\u767b\u8bb0\u5931\u8d25 scope=$token detailId=$detailId orderId=$orderId",
                payload,
                e
            )
            throw e
        }
        return BackendOrderProjectionResult(
            BackendOrderProjectionDisposition.APPLIED,
            "BACKEND_ORDER_PROJECTION_APPLIED"
        )
    }

    /**
     * Inside the write transaction: the batch row is read again, and a row bound to another parent
     * order is a conflict, one past INIT stays as it is; otherwise the backend batch is stored as
     * INIT for the manual queue.
     */
    private fun decideBackendManualQueueInTransaction(
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource?,
        detailDao: OrderInfoDetailDao,
        detailId: Long,
        orderId: Long,
        detail: OrderInfoDetailEntity,
        authority: GoodsInventoryWriteAuthority,
    ): BackendProcessManualQueueDecision {
        // The fence check runs inside the transaction; a lost authority throws
        // BackendProjectionIgnoredException, which aborts the transaction before any write.
        requireBackendProjectionAuthorityCurrent(token, authority, source)
        ShopDataScope.requireUnchanged(token)
        val current = detailDao.getById(detailId, token.shopId)
        if (current != null && current.orderId != orderId) {
            return BackendProcessManualQueueDecision.CONFLICT
        }
        if (current != null && current.approveStatus != "INIT") {
            return BackendProcessManualQueueDecision.TERMINAL_UNCHANGED
        }
        // The row is written with the token's shop and status INIT whatever status the incoming
        // detail carries, so a backend copy cannot enter the queue already decided.
        detailDao.insert(detail.copy(orderId = orderId, deptId = token.shopId, approveStatus = "INIT"))
        return BackendProcessManualQueueDecision.UPSERT_INIT
    }

    /**
     * Inside the write transaction: stores the audit-request snapshot of the batch (its goods,
     * packages and presentation); a snapshot already stored keeps its arrival time.
     */
    private fun persistManualAuditRequestInTransaction(
        token: ShopDataScopeToken,
        source: BackendOrderRecoverySource?,
        database: CoreRoomDatabase,
        detailId: Long,
        orderId: Long,
        goodsJson: String,
        packageJson: String,
        presentation: OrderAuditPresentationSnapshot,
        authority: GoodsInventoryWriteAuthority,
    ) {
        // Both the fence and the scope are checked inside the transaction, so the snapshot is
        // written only under the same authority that decided the batch.
        requireBackendProjectionAuthorityCurrent(token, authority, source)
        ShopDataScope.requireUnchanged(token)
        val dao = database.orderAuditRequestSnapshotDao()
        val existing = dao.getIncludingDeleted(token.shopId, detailId)
        // A deleted snapshot ends the batch; it is never written back.
        check(existing == null || !existing.isDeleted) { "H5人工审核请求已删除 detailId=$detailId" }
        // sourceSn and receivedAt come from an existing row when there is one; a batch first
        // stored at time T keeps T as its arrival time on every replay.
        dao.upsert(
            OrderAuditRequestSnapshotEntity(
                detailId = detailId,
                shopId = token.shopId,
                orderId = orderId,
                sourceSn = existing?.sourceSn,
                goodsItemsJson = goodsJson,
                packageItemsJson = packageJson,
                displayOrderType = presentation.orderType,
                displayTableName = presentation.tableName,
                displayTakeNo = presentation.takeNo,
                receivedAt = existing?.receivedAt ?: System.currentTimeMillis(),
            )
        )
    }

    /** Puts the batch in the manual approval queue, where the approval area shows it. */
    private fun recordManualAuditPending(
        source: BackendOrderRecoverySource?,
        detail: OrderInfoDetailEntity,
        orderType: String?,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
    ) {
        // A detail whose orderId differs from the order being processed fails with
        // IllegalArgumentException before it is queued.
        require(detail.orderId == orderId)
        // approve = true turns on the arrival log, and the lambda re-checks the recovery source at
        // each binding checkpoint of addFromBusinessMessage.
        addFromBusinessMessage(database, detail, token, approve = true, approveStatus = orderType) {
            source?.requireCurrent()
        }
    }



    /**
     * Adds a detail to the queue once the token's published binding and the caller's own check
     * both pass, unlike merge it replaces an existing entry, and it adds nothing when the detail
     * has no id, its audit snapshot is deleted, or it fails area or receive-source visibility.
     */
    @JvmStatic
    fun addFromBusinessMessage(database: CoreRoomDatabase, detail: OrderInfoDetailEntity, tokenSnapshot: ShopDataScopeToken, approve: Boolean = false, approveStatus: String? = null, requirePublishedBinding: () -> Unit) {
        val orderIdSnapshot = detail.orderId
        val scopedShopId = tokenSnapshot.shopId
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        val scopedDetailId = detail.id
        // The deleted-snapshot flag is computed before entering the scope block, so the block
        // itself only reads values already loaded.
        var deletedSnapshot = false
        if (scopedDetailId != null) {
            val requestSnapshot = database.orderAuditRequestSnapshotDao().getIncludingDeleted(scopedShopId, scopedDetailId)
            if (requestSnapshot != null && requestSnapshot.isDeleted) {
                deletedSnapshot = true
            }
        }
        val latestOrder = if (orderIdSnapshot != null) {
            database.orderInfoDao().getByIdForShop(orderIdSnapshot, scopedShopId)
        } else {
            null
        }
        val configuredReceiveSources = readConfiguredReceiveSources(scopedShopId)
        // The approveStatus parameter carries a display order type here and wins over the stored
        // order's type; a null parameter falls back to the order.
        val displayType = approveStatus ?: latestOrder?.orderType
        // Visibility needs both the table-area rule and the configured receive sources to accept
        // the detail.
        val approvalVisible = isApprovalAreaVisible(detail, latestOrder, displayType) &&
            DpKt.isVisible(configuredReceiveSources, detail.source, displayType)
        // The caller's check runs again just before the scoped block, and once more inside it, so
        // a task that was delayed does not queue with a stale binding.
        requirePublishedBinding()
        val added = ShopDataScope.withUnchanged(tokenSnapshot) {
            // 在作用域内再次验证绑定，确保旧 token 的任务即使延迟执行也不会入队。
            ShopDataScope.requirePublishedBinding(tokenSnapshot)
            requirePublishedBinding()
            val detailId = scopedDetailId
            if (detailId == null || deletedSnapshot || !approvalVisible) {
                false
            } else {
                // Plain assignment overwrites an entry already queued for this id, so the newest
                // detail object replaces the older one.
                queue[detailId] = detail
                refreshCurrentAndCount()
                true
            }
        }
        // The arrival is logged only when the caller marked it as an approval and the detail
        // actually entered the queue.
        if (approve && added) {
            CoreLogger.i("ApproveQueue", "新审核到达 detailId=$scopedDetailId orderId=$orderIdSnapshot")
        }
    }

    @JvmStatic
    fun backendSnapshotDigestKey(shopId: Long, orderId: Long): String = buildString {
        append("backend_order_snapshot_digest:v1:")
        append(shopId)
        append(':')
        append(orderId)
    }

    /**
     * 用已提交的完整订单回写审核快照的展示字段，并清理队列中已不属于该订单有效明细的审核项。
     */
    @JvmStatic
    fun backfillPendingApprovalSnapshotsFromCommittedOrder(database: CoreRoomDatabase, orderId: Long, tokenSnapshot: ShopDataScopeToken, requirePublishedBinding: () -> Unit): Boolean {
        // Runs after a complete order has been committed; the binding checks repeat before the
        // write and again inside it and the scope block, so a change of shop stops the work at the
        // next checkpoint.
        val scopedShopId = tokenSnapshot.shopId
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        // The queue is copied once, so both the stale-entry search and the later check of which
        // details are already queued use the same view.
        val queueSnapshot = queue.toMap()
        val candidates = queueSnapshot.map { (detailId, detail) ->
            QueuedOrderApprovalIdentity(detailId, detail.orderId, detail.deptId)
        }
        // Only the details stored for this order now count as active; a queued batch of this order
        // that is no longer stored is staged for removal.
        val orderDetails = database.orderInfoDetailDao().getByOrderId(orderId, scopedShopId)
        val activeOrderDetailIds = orderDetails
            .asSequence()
            .mapNotNullTo(HashSet()) { it.id }
        // 队列中属于本订单、但已不在订单有效明细里的审核项
        val stageDetailIds = candidates
            .asSequence()
            .filter { identity -> identity.orderId == orderId && identity.detailId !in activeOrderDetailIds }
            .mapTo(LinkedHashSet()) { identity -> identity.detailId }
        val snapshotDao = database.orderAuditRequestSnapshotDao()
        val snapshots = snapshotDao.getByOrderId(orderId, scopedShopId)
        // The order row is loaded only when snapshots exist, since it is needed only to resolve
        // presentation and visibility for them.
        val order = if (snapshots.isEmpty()) {
            null
        } else {
            database.orderInfoDao().getByIdForShop(orderId, scopedShopId)
        }
        val ordersById = if (order != null) mapOf(orderId to order) else emptyMap()
        val snapshotDetailIds = snapshots.mapTo(HashSet()) { it.detailId }
        // Only INIT details that have an audit snapshot can be added back to the queue by this
        // pass.
        val initApprovalDetails = orderDetails.filter { detail ->
            detail.id in snapshotDetailIds && detail.approveStatus == "INIT"
        }
        // Receive-source preferences are read only when there is at least one detail to test.
        val configuredReceiveSources = if (initApprovalDetails.isEmpty()) {
            emptySet()
        } else {
            readConfiguredReceiveSources(scopedShopId)
        }
        val approvalVisibleByDetailId = initApprovalDetails.associate { detail ->
            detail.id to (isApprovalAreaVisible(detail, order, order?.orderType) &&
                DpKt.isVisible(configuredReceiveSources, detail.source, order?.orderType))
        }
        // Each snapshot is resolved against the committed order, and only those whose display
        // fields actually change produce an update; a snapshot with table name null that now
        // resolves to A1 yields one.
        val presentationUpdates = snapshots
            .mapNotNull { snapshot ->
                val resolvedPresentation = Impl23.resolveOrderAuditPresentation(
                    database,
                    orderId,
                    snapshot.detailId,
                    tokenSnapshot.shopId,
                    OrderAuditPresentationSnapshot(snapshot.displayOrderType, snapshot.displayTableName, snapshot.displayTakeNo),
                )
                val updated = snapshot.copy(
                    displayOrderType = resolvedPresentation.orderType,
                    displayTableName = resolvedPresentation.tableName,
                    displayTakeNo = resolvedPresentation.takeNo,
                )
                if (updated != snapshot) snapshot to updated else null
            }
        ShopDataScope.requirePublishedBinding(tokenSnapshot)
        requirePublishedBinding()
        var backfilledSnapshots = false
        if (presentationUpdates.isNotEmpty()) {
            // The rewrite is tracked under a label built from the token and database identity, and
            // the transaction re-checks both bindings before upserting.
            backfilledSnapshots = CoreAppUpdateBusinessWork.track(
                "shop-transaction token=$tokenSnapshot database=${System.identityHashCode(database)}",
            ) {
                database.runInTransaction<Boolean> {
                    ShopDataScope.requirePublishedBinding(tokenSnapshot)
                    requirePublishedBinding()
                    presentationUpdates.forEach { (_, updated) -> snapshotDao.upsert(updated) }
                    true
                }
            } as Boolean
        }
        // Removed ids are collected inside the scoped block and logged only after it returns.
        val removedDetailIds = ArrayList<Long>()
        val queueChanged = ShopDataScope.withUnchanged(tokenSnapshot) {
            requirePublishedBinding()
            // The flag starts true when snapshots were rewritten, so refreshCurrentAndCount still
            // runs even if the queue itself did not change.
            var changed = backfilledSnapshots
            for (detailId in stageDetailIds) {
                if (queue.remove(detailId) != null) {
                    reliableSnapshotDetailIds.remove(detailId)
                    removedDetailIds.add(detailId)
                    changed = true
                }
            }
            for (detail in initApprovalDetails) {
                val detailId = detail.id ?: continue
                // Details already present in the copied queue are skipped, so this pass adds a
                // detail but never replaces one that is queued.
                if (detailId in queueSnapshot) continue
                // The fallback path tests only the approval area, without the receive-source rule
                // used when the map was built.
                val visible = approvalVisibleByDetailId[detailId]
                    ?: isApprovalAreaVisible(detail, ordersById[orderId], ordersById[orderId]?.orderType)
                if (visible) {
                    queue[detailId] = detail
                    changed = true
                }
            }
            if (changed) {
                refreshCurrentAndCount()
            }
            changed
        }
        if (removedDetailIds.isNotEmpty()) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单终态清理审核队列 orderId=$orderId count=${removedDetailIds.size} detailIds=${removedDetailIds.joinToString()}",
            )
        }
        if (backfilledSnapshots) {
            CoreLogger.i(
                "ApproveQueue",
                "完整订单已回写审核展示 orderId=$orderId count=${snapshots.size}",
            )
        }
        // The result is true when the queue changed or snapshots were rewritten.
        return queueChanged
    }

    /**
     * 将后端投影失败归类为重试或忽略，并给出稳定的分类码。
     */
    @JvmStatic
    fun classifyBackendProjectionFailure(error: Throwable): BackendOrderProjectionResult {
        // Typed projection exceptions keep their own code; any other error is RETRY with a
        // transient code when canRetryBackendProjectionFailure accepts it, and IGNORED with the
        // invalid-snapshot code otherwise.
        return when (error) {
            is BackendProjectionRetryException -> BackendOrderProjectionResult(BackendOrderProjectionDisposition.RETRY, error.code)
            is BackendProjectionIgnoredException -> BackendOrderProjectionResult(BackendOrderProjectionDisposition.IGNORED, error.code)
            else -> if (canRetryBackendProjectionFailure(error)) {
                BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.RETRY,
                    "BACKEND_ORDER_TRANSIENT_FAILURE",
                )
            } else {
                BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.IGNORED,
                    "BACKEND_ORDER_SNAPSHOT_INVALID",
                )
            }
        }
    }

    /**
     * Clears the queue, the reliable-id set and the auto-open state; the auto-open part runs under
     * the same autoOpenEventStore monitor that merge and refreshCurrentAndCount lock, and the
     * final refresh publishes count 0 and no current item.
     */
    @JvmStatic
    fun clearQueue() {
        queue.clear()
        reliableSnapshotDetailIds.clear()
        // 清空待处理的自动打开事件并重置当前事件
        synchronized(autoOpenEventStore) {
            (autoOpenEventStore.readyAsyncCalls as HashSet<*>).clear()
            @Suppress("UNCHECKED_CAST")
            (autoOpenEventStore.runningAsyncCalls as MutableStateFlow<Any?>).value = null
        }
        refreshCurrentAndCount()
    }

    /**
     * 在当前事务内把后台订单快照投影到本地：订单、支付、详情、菜品、套餐、台位记录与库存。
     */
    fun saveBackendOrderSnapshotLocked(
        projectionRevision: Int,
        orderId: Long,
        shopId: Long,
        goodsArray: JSONArray,
        packageArray: JSONArray,
        detailJson: JSONObject?,
        database: CoreRoomDatabase,
        remoteDeskRecord: DeskRecordEntity?,
        authority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
        flowConfig: OrderFlowConfigEntity?,
        defaultKdsProcess: OrderGoodsKdsProcess,
        expectedLocalOrder: OrderInfoEntity?,
        incomingStatus: OrderLifecycleStatus,
        orderType: OrderType,
        token: ShopDataScopeToken,
        projectionRepair: CoreAdHttpDataSource,
        approvalTerminalId: Long?,
        snapshotDigest: String,
        remotePayments: ArrayList<OrderPaymentEntity>,
        remoteDetails: List<OrderInfoDetailEntity>,
        returnedDetailIds: Set<Long>,
        projected: Ref.BooleanRef,
        settled: Ref.BooleanRef,
        deskPublished: Ref.BooleanRef,
        decisionRef: Ref.ObjectRef<BackendSameRevisionDecision?>,
        remoteOrderRef: Ref.ObjectRef<OrderInfoEntity>,
        closedDeskIdRef: Ref.ObjectRef<Long?>,
        captureKdsBaseline: Boolean,
        confirmsLocalMutation: Boolean,
        voidProjection: Boolean,
        stockShapeChangeAllowed: Boolean,
        replaceAllDetails: Boolean,
        deskClosureRequested: Boolean,
        forceReprojection: Boolean,
        ignoreLocalRefuse: Boolean,
    ) {
        // Runs inside a transaction the caller opened, and every branch that returns normally
        // passes the final authority fence first.
        ShopDataScope.requireUnchanged(token)
        // The KDS baseline is captured before any write, so stageBackendDifference at the end can
        // compare the order before and after projection.
        val baseline = if (captureKdsBaseline) {
            KdsOrderNoticeProducer.captureBackendBaseline(orderId, database, token)
        } else {
            null
        }
        // A projection that confirms a local mutation fails when the order still has a pending
        // local report.
        if (confirmsLocalMutation) {
            ConfirmedLocalMutation.requireNoPendingOrderReport(database, shopId, orderId)
        }
        // A void projection also reads soft-deleted orders, since the order being voided may
        // already be marked deleted.
        val existingOrder = if (voidProjection) {
            database.orderInfoDao().getIncludingDeleted(orderId, shopId)
        } else {
            database.orderInfoDao().getByIdForShop(orderId, shopId)
        }
        // 本地订单在读取后已被改写时，要求调用方重试
        if (existingOrder?.revision != expectedLocalOrder?.revision ||
            existingOrder?.orderStatus != expectedLocalOrder?.orderStatus
        ) {
            throw BackendProjectionRetryException()
        }
        // The digest stored by the last applied projection; it is set to null when a repair is
        // needed, so the policy cannot treat the snapshot as an identical replay.
        var storedDigest = database.coreKeyValueDao().getByKey(backendSnapshotDigestKey(shopId, orderId))?.value
        if (forceReprojection ||
            paymentProjectionNeedsRepair(database, orderId, shopId, existingOrder) ||
            deskProjectionNeedsRepair(voidProjection, database, shopId, existingOrder) ||
            projectionRepair.needsRepair(database)
        ) {
            storedDigest = null
        }
        // When ignoreLocalRefuse is set, a local REFUSE status is passed to the policy as null, as
        // if no local status existed.
        val localOrderStatus = existingOrder?.orderStatus
        val decision = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest,
            snapshotDigest,
            existingOrder != null,
            if (ignoreLocalRefuse && localOrderStatus == OrderLifecycleStatus.REFUSE.storageValue) null else localOrderStatus,
            remoteOrderRef.element.orderStatus,
        )
        // The decision is published to the caller before it is acted on, so the caller sees it
        // even when this method returns early.
        decisionRef.element = decision
        when (decision) {
            null -> throw IllegalStateException("后台订单最终 revision 裁决缺失")
            // A stale or unchanged snapshot writes nothing, yet the fence is still checked, so the
            // surrounding transaction fails if the authority changed meanwhile.
            BackendSameRevisionDecision.IGNORE_STALE -> {
                CoreLogger.i(
                    "ApproveQueue",
                    "忽略重开已结束订单的后台快照 orderId=$orderId incomingProjectionRevision=$projectionRevision" +
                        " localRevision=${existingOrder?.revision}"
                )
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                return
            }
            BackendSameRevisionDecision.UNCHANGED -> {
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                return
            }
            BackendSameRevisionDecision.APPLY_NEW,
            BackendSameRevisionDecision.APPLY_REFRESH,
            BackendSameRevisionDecision.APPLY_NEWER -> {
                // Local payments, transactions, goods and packages are read before any write,
                // because the guards and merges below compare against the pre-projection state.
                val localPayments = database.orderPaymentDao().getByOrderId(orderId, shopId)
                val normalizedPayments =
                    normalizeBackendPaymentAuditFactsInCurrentTransaction(database, remotePayments, shopId, orderId)
                val localPaymentIds = localPayments.mapNotNull { it.id }
                val localTransactions = if (localPaymentIds.isEmpty()) {
                    emptyList()
                } else {
                    database.orderPaymentTransactionDao().getByPaymentIds(shopId, localPaymentIds)
                }
                val localGoods = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
                val localPackages = database.orderPackageItemDao().getByOrderId(orderId, shopId)
                // When WindowCompat.read finds nothing for this order, the value DpKt.calculate
                // derives from the local state before projection is saved first.
                if (!voidProjection && WindowCompat.read(database, shopId, orderId) == null) {
                    val approveStatuses = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
                        .associate { requireNotNull(it.id) to it.approveStatus }
                    WindowCompat.saveInTransaction(
                        shopId,
                        orderId,
                        database,
                        DpKt.calculate(database, existingOrder, approveStatuses, localGoods, localPackages, token)
                    )
                }

                // 本地或后台订单已处于结账/退单/作废时，库存已收口，只做增量写入
                val inventoryClosed = existingOrder?.orderStatus?.let { status ->
                    val lifecycle = KdsStateStore.requireFromStorageValue(status)
                    lifecycle == OrderLifecycleStatus.SETTLE ||
                        lifecycle == OrderLifecycleStatus.RETURN ||
                        lifecycle == OrderLifecycleStatus.VOID
                } == true || (!voidProjection && remoteOrderRef.element.orderStatus?.let { status ->
                    val lifecycle = KdsStateStore.requireFromStorageValue(status)
                    lifecycle == OrderLifecycleStatus.SETTLE ||
                        lifecycle == OrderLifecycleStatus.RETURN ||
                        lifecycle == OrderLifecycleStatus.VOID
                } == true)

                // Unless the order is voided, stock shape changes are allowed, inventory is
                // already closed or a local mutation is confirmed, goods and packages must keep
                // their stock shape, and requirePaymentReconciliationStockShapeUnchanged throws
                // otherwise.
                if (!voidProjection && !stockShapeChangeAllowed && !inventoryClosed && !confirmsLocalMutation) {
                    BackendOrderProjectionPolicy.requirePaymentReconciliationStockShapeUnchanged(
                        localGoods,
                        localPackages,
                        goodsArray,
                        packageArray
                    )
                }

                val statusSourceOrder =
                    if (existingOrder != null &&
                        !(ignoreLocalRefuse && existingOrder.orderStatus == OrderLifecycleStatus.REFUSE.storageValue)
                    ) {
                        existingOrder
                    } else {
                        null
                    }
                // Without a usable local order the remote status stands in as the local status, so
                // the regression guard then compares the remote status with itself.
                val localStatus = KdsStateStore.requireFromStorageValue(
                    if (statusSourceOrder != null) statusSourceOrder.orderStatus else remoteOrderRef.element.orderStatus
                )
                val remoteStatus = KdsStateStore.requireFromStorageValue(remoteOrderRef.element.orderStatus)
                OrderFinancialSnapshotGuard.requireNoRegression(
                    localStatus,
                    remoteStatus,
                    localPayments.map { EdgeToEdgeBase.toSyncFact(it) },
                    normalizedPayments.map { EdgeToEdgeBase.toSyncFact(it) },
                    localTransactions.map { EdgeToEdgeBase.toSyncFact(it) },
                    localTransactions.map { EdgeToEdgeBase.toSyncFact(it) },
                )

                val mergedOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
                    remoteOrderRef.element,
                    existingOrder,
                    remoteDeskRecord?.deskId
                )
                val localPaymentsById = localPayments.associateBy { it.id }
                val mergedPayments = normalizedPayments.map { payment ->
                    OrderRemoteSnapshotItems.mergePaymentLocalFields(payment, localPaymentsById[payment.id])
                }
                // projected is set only once projectBackendChange has returned, which tells the
                // caller the projection got past the payment merge.
                val projectedPayments = projectBackendChange(mergedOrder, mergedPayments)
                projected.element = true
                val payTypes = OrderPaymentSummaryPolicy.aggregatePayTypes(projectedPayments)
                // The saved order takes actualAmount and payType from the projected payments and
                // is merged with local fields again, so local-only fields survive the
                // recomputation.
                val savedOrder = OrderRemoteSnapshotItems.mergeOrderLocalFields(
                    mergedOrder.copy(
                        actualAmount = OrderPaymentSummaryPolicy.projectedActualAmount(
                            mergedOrder.actualAmount,
                            projectedPayments
                        ),
                        payType = payTypes,
                    ),
                    existingOrder,
                    remoteDeskRecord?.deskId
                )
                settled.element = savedOrder.orderStatus == OrderLifecycleStatus.SETTLE.storageValue
                // A void projection removes the void-confirmed marker for this order and runs
                // HandlerCompat.saveInCurrentTransaction, which the check requires to be inside
                // the open transaction.
                if (voidProjection) {
                    check(database.inTransaction())
                    ShopDataScope.requirePublishedBinding(token)
                    database.coreKeyValueDao().deleteByKey("order_void_confirmed:${token.shopId}:$orderId")
                    HandlerCompat.saveInCurrentTransaction(database, token, orderId, true)
                }
                // The order is written now so later reads in this transaction see it, and written
                // again below with the resolved meal end time.
                database.orderInfoDao().insert(savedOrder)
                projectionRepair.applyInCurrentTransaction(database)
                if (flowConfig != null) {
                    database.orderFlowConfigDao().insert(flowConfig)
                }

                val localDetails = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
                val localGoodsById = localGoods.associateBy { it.id }
                val localPackagesById = localPackages.associateBy { it.id }
                // 本地已有来源、已终审或审核续作仍有效的详情需要保留
                val retainedDetailIds = localDetails.mapNotNull { detail ->
                    val detailId = detail.id ?: return@mapNotNull null
                    // A local detail is kept when it has a source serial number, a final PASS,
                    // REFUSE or CANCEL status, a committed or completed continuation, or a pending
                    // continuation with local items; a pending one without items is not kept.
                    val continuationState =
                        database.orderApprovalContinuationDao().getByDetailId(detailId, shopId)?.state
                    val hasLocalItems = localGoods.any { it.detailId == detailId } ||
                        localPackages.any { it.detailId == detailId }
                    val approveStatus = detail.approveStatus?.trim()?.uppercase()
                    val retained = !detail.sourceSn.isNullOrBlank() ||
                        approveStatus in setOf("PASS", "REFUSE", "CANCEL") ||
                        continuationState == "COMMITTED" ||
                        continuationState == "COMPLETED" ||
                        (continuationState == "PENDING" && hasLocalItems)
                    if (retained) detailId else null
                }.toSet()
                // All details are replaced by the remote set when no detail JSON is given or
                // replaceAllDetails is set; otherwise the retained ids guide the merge.
                val mergedDetails = OrderRemoteSnapshotItems.mergeDetails(
                    remoteDetails,
                    localDetails,
                    retainedDetailIds,
                    detailJson == null || replaceAllDetails
                )
                // All stored details of the order are deleted and the merged list is inserted, so
                // a remote detail no longer in the snapshot disappears unless it was retained.
                database.orderInfoDetailDao().deleteByOrderId(orderId, shopId)
                if (mergedDetails.isNotEmpty()) {
                    database.orderInfoDetailDao().insertAll(mergedDetails)
                }

                if (remoteDeskRecord != null) {
                    val localDeskRecord = remoteDeskRecord.id?.let { database.deskRecordDao().getById(it, shopId) }
                    val localDesk = remoteDeskRecord.deskId?.let { database.deskInfoDao().getById(it, shopId) }
                    // The local record owns the desk only when Trace.currentDesk resolves a
                    // current desk for it; only then may this projection change the desk's use
                    // status.
                    val ownsCurrentDesk = localDeskRecord != null &&
                        Trace.currentDesk(database, localDeskRecord, shopId) != null
                    // The parent ids of the local and remote desk records are checked before any
                    // desk write.
                    XLog.requireStableParent(
                        localDeskRecord?.id,
                        localDeskRecord?.deskId,
                        remoteDeskRecord.id,
                        remoteDeskRecord.deskId,
                        orderType
                    )
                    val recordOrders = remoteDeskRecord.id?.let {
                        database.orderInfoDao().getByDeskRecordId(it, shopId)
                    } ?: emptyList()
                    var mergedRecord = OrderRemoteSnapshotItems.mergeDeskRecord(
                        remoteDeskRecord,
                        localDeskRecord,
                        CursorUtil.canEnterPostSettlementCleanup(recordOrders.map { it.orderStatus }),
                        savedOrder.settleTime,
                        recordOrders
                    )
                    // The recovered desk is closed when HandlerCompat.shouldCloseRecoveredDesk
                    // accepts the requested closure, the record's order statuses and a remote
                    // status of false.
                    val shouldCloseRecoveredDesk = HandlerCompat.shouldCloseRecoveredDesk(
                        deskClosureRequested,
                        recordOrders.map { it.orderStatus },
                        remoteDeskRecord.status == false
                    )
                    // Closing keeps a non-blank close time already on the record and uses the
                    // current UTC time otherwise.
                    if (shouldCloseRecoveredDesk) {
                        val closeTime = mergedRecord.closeTime?.takeUnless { it.isBlank() }
                            ?: CoreTimeManager.currentUtcDateTime()
                        mergedRecord = mergedRecord.copy(
                            closeTime = closeTime,
                            status = false,
                            orderFlowStatus = savedOrder.orderStatus,
                            deskFlowStatus = "EMPTY",
                        )
                    }
                    database.deskRecordDao().insert(mergedRecord)
                    val recordDeskId = mergedRecord.deskId
                    // A settled order marks the desk TO_BE_CLEANED only when this record is still
                    // the desk's active record, so a newer seating on the same desk is left alone.
                    if (ownsCurrentDesk && settled.element && mergedRecord.deskFlowStatus == "TO_BE_CLEANED" &&
                        recordDeskId != null
                    ) {
                        val activeRecord = database.deskRecordDao().getActiveByDeskId(recordDeskId, shopId)
                        if (activeRecord?.id == mergedRecord.id) {
                            val desk = database.deskInfoDao().getById(recordDeskId, shopId)
                            if (desk != null) {
                                database.deskInfoDao().update(desk.copy(useStatus = "TO_BE_CLEANED"))
                            }
                        }
                    }
                    // The desk is emptied only when no active record remains; closedDeskIdRef is
                    // set only when the closure came from shouldCloseRecoveredDesk.
                    if (ownsCurrentDesk && (confirmsLocalMutation || shouldCloseRecoveredDesk) &&
                        mergedRecord.status == false && recordDeskId != null
                    ) {
                        if (database.deskRecordDao().getActiveByDeskId(recordDeskId, shopId) == null) {
                            val desk = database.deskInfoDao().getById(recordDeskId, shopId)
                            if (desk != null) {
                                database.deskInfoDao().update(desk.copy(useStatus = DeskStatusEnum.EMPTY.remoteValue))
                                if (shouldCloseRecoveredDesk) {
                                    closedDeskIdRef.element = recordDeskId
                                }
                            }
                        }
                    }
                    // Desk publications are recorded only when the record or the desk row differs
                    // from what was read before, and deskPublished tells the caller one was
                    // recorded.
                    if (recordDeskId != null && recordDeskId > 0L) {
                        val currentDesk = database.deskInfoDao().getById(recordDeskId, shopId)
                        val deskUnchanged = localDesk == currentDesk
                        if (localDeskRecord != mergedRecord || !deskUnchanged) {
                            DeskViewPublicationStore.recordInTransaction(database, token)
                            DeskMutationPublicationStore.recordInTransaction(
                                database,
                                token,
                                recordDeskId,
                                mergedRecord.id,
                                !deskUnchanged && currentDesk != null,
                                !deskUnchanged && currentDesk != null
                            )
                            deskPublished.element = true
                        }
                    }
                }

                // Each goods item must belong to this shop and order and to a detail returned in
                // the snapshot; an item that breaks either rule aborts the whole projection.
                val remoteGoods = (0 until goodsArray.size).mapNotNull { index ->
                    val item = goodsArray.getJSONObject(index) ?: return@mapNotNull null
                    require(item.getLong("deptId") == shopId && item.getLong("orderId") == orderId) {
                        "H5审核订单菜品不属于当前店铺或父订单"
                    }
                    require(item.getLong("detailId") in returnedDetailIds) {
                        "H5审核订单菜品不属于已返回批次 itemId=${item.getLong("id")} detailId=${item.getLong("detailId")}"
                    }
                    val itemId = item.getLong("id")
                    val localItem = localGoodsById[itemId]
                    var serveMeal = item.getBoolean("serveMeal")
                    val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                        serveMeal,
                        localItem?.kdsProcess,
                        defaultKdsProcess
                    )
                    val quantity = item.getBigDecimal("quantity")
                    val completed = kdsProcess == OrderGoodsKdsProcess.COMPLETED
                    val mealEndTime = if (completed) {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime")) ?: localItem?.mealEndTime
                    } else {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime"))
                    }
                    // A completed item never counts fewer served than ordered: with remote 1,
                    // local 2 and quantity 3 the stored count is 3.
                    val mealedCount = if (completed) {
                        (item.getBigDecimal("mealedCount") ?: BigDecimal.ZERO)
                            .max(localItem?.mealedCount ?: BigDecimal.ZERO)
                            .max(quantity ?: BigDecimal.ZERO)
                    } else {
                        item.getBigDecimal("mealedCount")
                    }
                    var merged = OrderRemoteSnapshotItems.mergeGoodsLocalTimes(
                        OrderGoodsItemEntity(
                            itemId,
                            item.getLong("detailId"),
                            item.getLong("goodsId"),
                            item.getString("name"),
                            item.getLong("categoryId"),
                            item.getString("code"),
                            item.getBigDecimal("price"),
                            item.getBigDecimal("discountPrice"),
                            item.getBigDecimal("vipPrice"),
                            item.getBoolean("discountStatus"),
                            item.getInteger("discountRate"),
                            item.getLong("unitId"),
                            item.getLong("stallId"),
                            item.getBoolean("hasSpecification"),
                            item.getBoolean("hasIngredient"),
                            item.getBoolean("ingredientLimit"),
                            item.getBoolean("hasPractice"),
                            item.getBoolean("requiredPractice"),
                            item.getBoolean("practiceMultiple"),
                            item.getBoolean("weightDishes"),
                            item.getBoolean("exclusive"),
                            item.getString("ingredientItems"),
                            item.getString("practiceItems"),
                            item.getString("remark"),
                            item.getInteger("makeTime"),
                            item.getInteger("maxCount"),
                            item.getString("dateRange"),
                            item.getString("weekRange"),
                            item.getString("timeRange"),
                            item.getBoolean("tempPriceChange"),
                            item.getBoolean("usedDiscount"),
                            item.getInteger("minCount"),
                            item.getInteger("incrementCount"),
                            item.getString("description"),
                            item.getLong("orderId"),
                            item.getString("categoryName"),
                            item.getString("unitName"),
                            if (completed) true else serveMeal,
                            kdsProcess.storageValue,
                            mealEndTime,
                            quantity,
                            mealedCount,
                            item.getBigDecimal("refundCount"),
                            shopId,
                            item.getString("createBy"),
                            CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
                            item.getString("updateBy") ?: localItem?.updateBy,
                            CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime")) ?: localItem?.updateTime,
                            item.getString("cover"),
                            item.getLong("specId"),
                            item.getBigDecimal("practiceAmount"),
                            item.getBigDecimal("ingredientAmount"),
                            item.getString("specName"),
                        ),
                        localItem,
                        inventoryClosed
                    )
                    if (voidProjection) {
                        // 作废投影保留本地出餐进度
                        if (localItem != null) {
                            serveMeal = localItem.serveMeal
                        }
                        merged = merged.copy(
                            serveMeal = serveMeal,
                            kdsProcess = localItem?.kdsProcess,
                            mealEndTime = if (localItem != null) {
                                localItem.mealEndTime
                            } else {
                                CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime"))
                            },
                            mealedCount = if (localItem != null) {
                                localItem.mealedCount
                            } else {
                                item.getBigDecimal("mealedCount")
                            },
                            rushStatus = localItem?.rushStatus,
                            rushTime = localItem?.rushTime,
                        )
                    }
                    merged
                }
                // A local item is kept beside the remote set only when the remote snapshot lacks
                // it and either inventory is closed or its detail was retained above.
                val remoteGoodsIds = remoteGoods.mapNotNull { it.id }.toSet()
                val keptLocalGoods = localGoods.filter { local ->
                    val id = local.id
                    (id == null || id !in remoteGoodsIds) &&
                        (inventoryClosed || local.detailId?.let { it in retainedDetailIds } == true)
                }
                val savedGoods = remoteGoods + keptLocalGoods
                // With inventory closed only changed rows are written and nothing is deleted;
                // otherwise the order's items are replaced wholesale.
                if (inventoryClosed) {
                    val changedGoods = savedGoods.filter { localGoodsById[it.id] != it }
                    if (changedGoods.isNotEmpty()) {
                        database.orderGoodsItemDao().insertAll(changedGoods)
                    }
                } else {
                    database.orderGoodsItemDao().deleteByOrderId(orderId, shopId)
                    database.orderGoodsItemDao().insertAll(savedGoods)
                }

                val remotePackages = (0 until packageArray.size).mapNotNull { index ->
                    val item = packageArray.getJSONObject(index) ?: return@mapNotNull null
                    require(item.getLong("deptId") == shopId && item.getLong("orderId") == orderId) {
                        "H5审核套餐不属于当前店铺或父订单"
                    }
                    require(item.getLong("detailId") in returnedDetailIds) {
                        "H5审核套餐不属于已返回批次 itemId=${item.getLong("id")} detailId=${item.getLong("detailId")}"
                    }
                    val itemId = item.getLong("id")
                    val localItem = localPackagesById[itemId]
                    val serveMeal = item.getBoolean("serveMeal")
                    val kdsProcess = OrderRemoteSnapshotItems.kdsProcess(
                        serveMeal,
                        localItem?.kdsProcess,
                        defaultKdsProcess
                    )
                    // Package quantities are integers, unlike the BigDecimal quantities of goods,
                    // so the completed-count rule below uses maxOf on Int: remote 1, local 0 and
                    // quantity 2 give 2.
                    val quantity = item.getInteger("quantity")
                    val completed = kdsProcess == OrderGoodsKdsProcess.COMPLETED
                    val decoded = Toaster.decodePackageItem(item)
                    val mealEndTime = if (completed) {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime")) ?: localItem?.mealEndTime
                    } else {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime"))
                    }
                    val mealedCount = if (completed) {
                        maxOf(
                            item.getInteger("mealedCount") ?: 0,
                            maxOf(localItem?.mealedCount ?: 0, quantity ?: 0)
                        )
                    } else {
                        item.getInteger("mealedCount")
                    }
                    var merged = OrderRemoteSnapshotItems.mergePackageLocalTimes(
                        decoded.copy(
                            id = itemId,
                            serveMeal = if (completed) true else serveMeal,
                            mealEndTime = mealEndTime,
                            quantity = quantity,
                            mealedCount = mealedCount,
                            deptId = shopId,
                            createTime = CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
                            updateBy = item.getString("updateBy") ?: localItem?.updateBy,
                            updateTime = CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime"))
                                ?: localItem?.updateTime,
                            kdsProcess = kdsProcess.storageValue,
                        ),
                        localItem,
                        inventoryClosed
                    )
                    if (voidProjection) {
                        // 作废投影保留本地出餐进度
                        merged = merged.copy(
                            serveMeal = if (localItem != null) localItem.serveMeal else serveMeal,
                            mealEndTime = if (localItem != null) {
                                localItem.mealEndTime
                            } else {
                                CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime"))
                            },
                            mealedCount = if (localItem != null) {
                                localItem.mealedCount
                            } else {
                                item.getInteger("mealedCount")
                            },
                            kdsProcess = localItem?.kdsProcess,
                        )
                    }
                    merged
                }
                // Kept local packages follow the same rule as goods: absent remotely and covered
                // by closed inventory or a retained detail.
                val remotePackageIds = remotePackages.mapNotNull { it.id }.toSet()
                val keptLocalPackages = localPackages.filter { local ->
                    val id = local.id
                    (id == null || id !in remotePackageIds) &&
                        (inventoryClosed || local.detailId?.let { it in retainedDetailIds } == true)
                }
                val savedPackages = remotePackages + keptLocalPackages
                if (inventoryClosed) {
                    val changedPackages = savedPackages.filter { localPackagesById[it.id] != it }
                    if (changedPackages.isNotEmpty()) {
                        database.orderPackageItemDao().insertAll(changedPackages)
                    }
                } else {
                    database.orderPackageItemDao().deleteByOrderId(orderId, shopId)
                    database.orderPackageItemDao().insertAll(savedPackages)
                }

                // Goods contribute their operation count and packages their quantity to the meal
                // completion check that resolves the order's meal end time.
                val mealSnapshots = savedGoods.map {
                    OrderMealCompletionPolicy.ItemSnapshot(it.getOperationCount(), it.kdsProcess, it.mealEndTime)
                } + savedPackages.map {
                    OrderMealCompletionPolicy.ItemSnapshot(it.quantity, it.kdsProcess, it.mealEndTime)
                }
                val resolvedMealEndTime = OrderMealCompletionPolicy.resolveMealEndTime(
                    savedOrder.updateTime ?: CoreTimeManager.currentUtcDateTime(),
                    mealSnapshots
                )
                // The order is written again with the resolved meal end time, except for a void
                // projection, which keeps the end time it already had.
                database.orderInfoDao().insert(
                    savedOrder.copy(
                        mealEndTime = if (voidProjection) savedOrder.mealEndTime else resolvedMealEndTime,
                    )
                )
                // Payments are replaced by the projected set; an empty set leaves the order with
                // no payment rows.
                database.orderPaymentDao().deleteByOrderId(orderId, shopId)
                if (projectedPayments.isNotEmpty()) {
                    database.orderPaymentDao().insertAll(projectedPayments)
                }
                // DpKt.applyInTransaction is skipped for void projections, confirmed local
                // mutations and incoming RETURN, CANCEL or REFUSE statuses.
                if (!voidProjection && !confirmsLocalMutation &&
                    incomingStatus !in setOf(
                        OrderLifecycleStatus.RETURN,
                        OrderLifecycleStatus.CANCEL,
                        OrderLifecycleStatus.REFUSE
                    )
                ) {
                    val approveStatuses = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
                        .associate { requireNotNull(it.id) to it.approveStatus }
                    DpKt.applyInTransaction(
                        database,
                        orderId,
                        DpKt.calculate(database, savedOrder, approveStatuses, savedGoods, savedPackages, token),
                        token,
                        authority
                    )
                }
                // The digest is stored only after all writes, so a later snapshot with the same
                // digest can be classed as unchanged.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(backendSnapshotDigestKey(shopId, orderId), snapshotDigest)
                )
                // A backend confirmation row is recorded with the projection revision in the same
                // transaction as the business rows, and the upload queue is woken afterwards.
                if (confirmsLocalMutation || deskClosureRequested || forceReprojection) {
                    check(database.inTransaction()) { "后台回执必须与原业务事实同事务保存" }
                    ShopDataScope.requireUnchanged(token)
                    database.orderProcessPersistenceDao().recordBackendConfirmation(
                        OrderBackendAcknowledgementEntity(
                            token.shopId,
                            orderId,
                            projectionRevision.toLong(),
                            System.currentTimeMillis()
                        )
                    )
                    OrderProcessUploadQueue.wakeUp()
                }
                // The KDS difference is staged under a key made of the order id and snapshot
                // digest, so replaying the same snapshot yields the same key.
                if (captureKdsBaseline) {
                    KdsOrderNoticeProducer.stageBackendDifference(
                        database,
                        baseline,
                        orderId,
                        "h5_kds_${orderId}_$snapshotDigest",
                        token
                    )
                }
                if (approvalTerminalId != null) {
                    database.orderInfoDetailDao().clearApprovalTerminalPublished(approvalTerminalId, shopId)
                }
                // The fence and scope are checked last, so a change of authority during the writes
                // aborts the whole transaction.
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                ShopDataScope.requireUnchanged(token)
                return
            }
        }
    }








    /**
     * 桌台投影是否需要修复：桌台仍在使用中，且按当前订单重新合并后的桌台记录与库中不同。
     */
    fun deskProjectionNeedsRepair(
        skipDeskCheck: Boolean,
        database: CoreRoomDatabase,
        shopId: Long,
        entity: OrderInfoEntity?,
    ): Boolean {
        // Void projections and missing orders never need desk repair.
        if (skipDeskCheck || entity == null) {
            return false
        }
        val deskRecordId = entity.deskRecordId ?: return false
        val deskRecord = database.deskRecordDao().getById(deskRecordId, shopId) ?: return false
        // A closed record or one already EMPTY or TO_BE_CLEANED needs no repair.
        if (deskRecord.status == false || deskRecord.deskFlowStatus in setOf("EMPTY", "TO_BE_CLEANED")) {
            return false
        }
        val deskOrders = database.orderInfoDao().getByDeskRecordId(deskRecordId, shopId)
        // Merging the stored record with itself shows whether the current orders would produce a
        // different record; any difference means repair.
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
        // Only orders in a terminal status are checked.
        if (entity == null) {
            return false
        }
        val actualAmount = entity.actualAmount
        val status = OrderLifecycleStatus.requireFromStorageValue(entity.orderStatus)
        if (!OrderLifecycleStatus.terminalStatuses.contains(status)) {
            return false
        }
        // A null projected amount means no repair; otherwise compareTo ignores scale, so 10.00
        // against 10.0 is no mismatch, while a null stored amount always is.
        val projectedAmount = OrderPaymentSummaryPolicy.projectedActualAmount(
            actualAmount,
            database.orderPaymentDao().getByOrderId(orderId, shopId),
        ) ?: return false
        return actualAmount == null || projectedAmount.compareTo(actualAmount) != 0
    }

    /**
     * The token is captured before the lock and the load is launched after it, so the lock only
     * covers the check-and-set; a second call for the same shop returns without clearing or
     * reloading.
     */
    fun initialize() {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val shopId = token.shopId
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

    /**
     * Reloads the queue of the shop it was initialized for, as OrderApproveQueueManagerRefresh1's
     * reload path does: every pending detail is merged again, so a detail that is no longer visible
     * (receive sources, table display areas) leaves the queue.
     */
    fun refresh() {
        // Unlike initialize, this neither checks the initialized flag nor clears the queue; it
        // only launches another load for the token captured now.
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        scope.launch {
            loadFromDatabase(database, token)
        }
    }

    /**
     * Orders in a terminal status are never visible; otherwise order source SELF, types
     * NO_TABLE_IN and TAKE_OUT, and an empty area selection always are; with areas {3} a dine-in
     * order in area 5 is not.
     */
    fun isApprovalAreaVisible(
        detail: OrderInfoDetailEntity,
        info: OrderInfoEntity?,
        orderType: String?,
    ): Boolean {
        if (OrderLifecycleStatus.terminalStatuses.any { it.storageValue == info?.orderStatus }) {
            return false
        }
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager \u7f3a\u5c11\u5e94\u7528\u4e0a\u4e0b\u6587\uff0c\u8bf7\u5148\u5728 Application \u4e2d\u8c03\u7528 prepare(context)")
        val settings = TableDisplayAreaSettingsStore.read(applicationContext)
        // A detail whose own source is SELF keeps it even when the order reports another source.
        val orderSource = if (detail.source == "SELF") {
            detail.source
        } else {
            info?.orderSource ?: detail.source
        }
        val deskAreaId = info?.deskAreaId
        val selectedAreaIds = settings.selectedAreaIds
        if (selectedAreaIds.isEmpty() || orderSource == "SELF" ||
            orderType == "NO_TABLE_IN" || orderType == "TAKE_OUT" ||
            selectedAreaIds.isEmpty()
        ) {
            return true
        }
        return deskAreaId != null && selectedAreaIds.contains(deskAreaId)
    }

    /**
     * The lambda loads the parent order lazily for Trace.allows and yields null when the detail
     * has no order id or no shop is current.
     */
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

    /**
     * Receive sources are read once and shared by every merge; queue entries that the pending
     * query no longer returns are not touched by this load.
     */
    suspend fun loadFromDatabase(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        receiveSources: Set<OrderReceiveSource>? = null,
    ) = withContext(Dispatchers.IO) {
        val shopId = token.shopId
        val effectiveReceiveSources = receiveSources ?: readConfiguredReceiveSources(shopId)
        database.orderInfoDetailDao().getPendingApprovals(shopId).forEach { detail ->
            merge(detail, receiveSources = effectiveReceiveSources)
        }
    }

    /**
     * Logs the ignored projection at error level and returns IGNORED with the reason as its code.
     */
    fun logBackendProjectionIgnored(
        shopId: Long,
        orderId: Long,
        reason: String,
    ): BackendOrderProjectionResult {
        CoreLogger.e(
            "ApproveQueue",
            "后台数据未写入，保留已有事实 shopId=$shopId orderId=$orderId reason=$reason",
            null,
        )
        return BackendOrderProjectionResult(
            disposition = BackendOrderProjectionDisposition.IGNORED,
            code = reason,
        )
    }

    /**
     * 返回明细是否新加入队列
     */
    fun merge(
        entity: OrderInfoDetailEntity,
        autoPopup: Boolean = false,
        orderType: String? = null,
        receiveSources: Set<OrderReceiveSource>? = null,
        orderInfoById: Map<Long, OrderInfoEntity>? = null,
        isApprovalAreaVisible: Boolean? = null,
    ): Boolean {
        // A detail without id or shop, or one outside the current shop, returns false and leaves
        // the queue as it is.
        val id = entity.id ?: return false
        if (!isCurrentShopDetail(entity)) {
            return false
        }
        val shopId = entity.deptId ?: return false
        val effectiveReceiveSources = receiveSources ?: readConfiguredReceiveSources(shopId)
        // A caller-supplied map replaces the per-detail order query; a detail whose order is
        // missing from the map is then treated as having no order.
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
        // A detail that fails either visibility rule is removed if queued and reported as not
        // newly added.
        if (!approvalAreaVisible ||
            !DpKt.isVisible(effectiveReceiveSources, entity.source, effectiveOrderType)
        ) {
            if (queue.remove(id) != null) {
                refreshCurrentAndCount()
            }
            return false
        }
        val approveStatus = entity.approveStatus
        // putIfAbsent keeps an entry already present, so repeated merges of the same INIT detail
        // do not replace it.
        return if (approveStatus == "INIT") {
            val inserted = queue.putIfAbsent(id, entity) == null
            if (inserted) {
                refreshCurrentAndCount()
            }
            // The ready set lets each detail id raise at most one auto-open event until clearQueue
            // empties it; each new event takes the next counter value and becomes the store's
            // published event.
            if (autoPopup) {
                val event = synchronized(autoOpenEventStore) {
                    // The id check runs inside the monitor, so an invalid id throws before any
                    // auto-open state changes.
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
                    // An empty detail JSON makes fetchAndSaveOrderDetailLocked fetch the order
                    // remotely, because an empty string does not start with an opening brace and
                    // yields no pushed snapshot.
                    val token = ShopDataScope.captureToken()
                    scope.launch {
                        // The parent order is projected only under this shop's current write
                        // authority; without one the batch stays as it arrived.
                        val authority = currentBackendProjectionAuthorityOrNull(token)
                        val parentOrderId = entity.orderId
                        if (authority != null && parentOrderId != null) {
                            fetchAndSaveOrderDetail(CoreDatabaseManager.database, parentOrderId, "", authority)
                        }
                    }
                }
            }
            inserted
        } else {
            // Any status other than INIT removes the detail together with its reliable id and
            // auto-open state.
            val removed = queue.remove(id) != null
            reliableSnapshotDetailIds.remove(id)
            autoOpenEventStore.remove(id)
            if (removed) {
                refreshCurrentAndCount()
            }
            false
        }
    }





    /**
     * Runs inside the Room transaction and returns one merged payment per incoming payment, in the
     * same order.
     */
    fun normalizeBackendPaymentAuditFactsInCurrentTransaction(
        database: CoreRoomDatabase,
        payments: List<OrderPaymentEntity>,
        tenantDeptId: Long,
        backendOrderId: Long
    ): List<OrderPaymentEntity> {
        check(database.inTransaction()) { "后台支付首次确认裁决必须在 Core Room 事务内" }
        val ids = payments.mapNotNull { it.id }.distinct()
        // Existing payments are read in a single query for all ids, and looked up per payment
        // below.
        val existingById: Map<Long?, OrderPaymentEntity> = if (ids.isEmpty()) {
            emptyMap()
        } else {
            database.orderPaymentDao().getByIds(tenantDeptId, ids).associateBy { it.id }
        }
        // Each incoming payment needs a positive id and a status PayStatus recognizes, or the
        // whole projection fails.
        return payments.map { payment ->
            val paymentId = payment.id?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台支付缺少有效主键")
            requireNotNull(PayStatus.fromValue(payment.payStatus)) { "后台支付状态无效 paymentId=$paymentId" }
            val existing = existingById[paymentId]
            val incomingId = payment.id
            val terminalStatus = existing?.let { PayStatus.fromValue(it.payStatus) }?.takeIf { it.isTerminal() }
            // 已落库终态支付：身份必须一致，只在状态可接受时合并后台审计字段，否则保留本地记录。
            val adopted = if (existing != null && terminalStatus != null) {
                require(tenantDeptId > 0L && backendOrderId > 0L && incomingId != null && incomingId > 0L)
                require(
                    existing.id == incomingId &&
                        existing.orderId == backendOrderId &&
                        payment.orderId == backendOrderId &&
                        existing.deptId == tenantDeptId &&
                        payment.deptId == tenantDeptId
                ) { "已落库支付与后台支付身份冲突" }
                val incomingStatus = PayStatus.fromValue(payment.payStatus)
                // An incoming UNPAID never replaces a terminal payment, and a reversed terminal
                // payment is replaced only by the same status; in those cases the stored row is
                // kept.
                if (incomingStatus != PayStatus.UNPAID && (!terminalStatus.isReversed() || incomingStatus == terminalStatus)) {
                    // Pay time and member come from the backend when present, while creator and
                    // source keep their stored non-blank values.
                    payment.copy(
                        payTime = payment.payTime?.takeIf { it.isNotBlank() } ?: existing.payTime,
                        createBy = existing.createBy?.takeIf { it.isNotBlank() } ?: payment.createBy,
                        updateBy = payment.updateBy,
                        vipMemId = payment.vipMemId ?: existing.vipMemId,
                        source = existing.source?.takeIf { it.isNotBlank() } ?: payment.source
                    ).mergeStaffIdentity(existing)
                } else {
                    existing
                }
            } else {
                null
            }
            val merged = adopted ?: payment
            // A local completion confirmation counts only when it belongs to the same order.
            val confirmation = CompletedPaymentLocalConfirmation.load(database, tenantDeptId, paymentId)
                ?.takeIf { it.orderId == backendOrderId }
            var result = OrderRemoteSnapshotItems.mergePaymentLocalFields(merged, existing)
            if (confirmation != null) {
                // 本地完成确认记录的收款员身份优先于后台快照。
                val actor = WindowCompat.parseStaffActor(confirmation.actor)
                if (actor != null) {
                    val staffName = actor.staffName.takeIf { it.isNotBlank() }
                        ?: result.collectionStaffName.takeIf { result.collectionStaffId == actor.staffId }
                    result = result.copy(
                        collectionStaffId = actor.staffId,
                        collectionStaffName = staffName,
                        collectionSourceSn = actor.sourceSn
                    )
                }
            }
            result
        }
    }

    /**
     * Each element must be an object with a positive id that belongs to the given order and shop;
     * any other element aborts the parse.
     */
    fun parseBackendPayments(array: JSONArray, backendOrderId: Long, tenantDeptId: Long): List<OrderPaymentEntity> =
        (0 until array.size).map { index ->
            val item = array.getJSONObject(index)
                ?: throw IllegalArgumentException("后台完整订单支付结构无效 index=$index")
            val paymentId = item.getLong("id")?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("后台完整订单支付缺少有效主键 index=$index")
            require(item.getLong("orderId") == backendOrderId && item.getLong("deptId") == tenantDeptId) {
                "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId"
            }
            OrderPaymentEntity(
                paymentId,
                backendOrderId,
                item.getString("payNo"),
                item.getString("payStatus"),
                item.getBigDecimal("totalAmount"),
                item.getString("payType"),
                item.getString("channelType"),
                item.getString("qrCode"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("payTime")),
                CoreTimeManager.utcDateTimeToStorage(item.getString("expireTime")),
                item.getString("remark"),
                tenantDeptId,
                item.getString("createBy"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("createTime")),
                item.getString("updateBy"),
                CoreTimeManager.utcDateTimeToStorage(item.getString("updateTime")),
                item.getString("payTypeName"),
                item.getString("paySource"),
                item.getLong("vipMemId"),
                item.getString("source"),
                item.getBigDecimal("feeRate"),
                item.getBigDecimal("feeAmount"),
                item.getString("routingType"),
                item.getLong("targetId"),
                item.getLong("handoverId")
            )
        }

    /**
     * Throws IllegalStateException when no application context has been prepared.
     */
    fun readConfiguredReceiveSources(tenantDeptId: Long) = OrderReceiveSourcePreferenceStore.read(
        CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"),
        tenantDeptId
    ).sources

    /**
     * Runs OrderApproveQueueManagerRefreshBackendOrderFacts2 on the IO dispatcher.
     */
    suspend fun refreshBackendOrderFacts(
        database: CoreRoomDatabase,
        tenantDeptId: Long,
        source: BackendOrderRecoverySource,
        refreshOrder: Boolean,
        refreshPayments: Boolean
    ) = withContext(Dispatchers.IO) {
        OrderApproveQueueManagerRefreshBackendOrderFacts2(source, database, tenantDeptId, refreshOrder, refreshPayments).invokeSuspend()
    }

    /**
     * Queue entries outside the current shop are neither counted nor shown; an empty list also
     * clears the pending auto-open event.
     */
    fun refreshCurrentAndCount() {
        val list = queue.values.filter { isCurrentShopDetail(it) }
        _count.value = list.size
        if (list.isEmpty()) {
            synchronized(autoOpenEventStore) {
                autoOpenEventStore.pendingEvent.value = null
            }
        }
        val existing = _current.value
        // The current item stays while it remains in the list; otherwise the first element is
        // shown, and ConcurrentHashMap iteration order decides which element that is.
        if (existing?.id != null && list.any { it.id == existing.id }) return
        _current.value = list.firstOrNull()
    }

    /**
     * Drops the detail's queue entry, reliable id and auto-open state, then republishes count and
     * current item.
     */
    fun remove(detailId: Long) {
        queue.remove(detailId)
        reliableSnapshotDetailIds.remove(detailId)
        autoOpenEventStore.remove(detailId)
        refreshCurrentAndCount()
        CoreLogger.i("ApproveQueue", "移除审核批次 detailId=$detailId 剩余=${queue.size}")
    }

    fun requireBackendProjectionAuthorityCurrent(
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority?,
        source: BackendOrderRecoverySource?
    ) {
        source?.requireCurrent()
        // A read made without a backend authority has no fence to lose.
        if (authority == null) return
        try {
            // Any failure of the authority check other than cancellation becomes
            // BackendProjectionIgnoredException with the leader-fence code, which
            // classifyBackendProjectionFailure reports as IGNORED.
            requireCurrentBackendProjectionAuthority(token, authority)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw BackendProjectionIgnoredException("BACKEND_PROJECTION_LEADER_FENCE_LOST", e)
        }
    }


    /**
     * The token argument is forwarded as orderDetailJson, and notifyUser as
     * notifyRemoteImportListeners.
     */
    suspend fun fetchAndSaveOrderDetail(
        db: CoreRoomDatabase,
        orderId: Long,
        token: String,
        inventoryWriteAuthority: GoodsInventoryWriteAuthority,
        notifyUser: Boolean = false,
        recoverySource: BackendOrderRecoverySource? = null,
    ): BackendOrderProjectionResult {
        recoverySource?.requireCurrent()
        // The recovery source's token takes precedence over the scope captured now, so automatic
        // approval is scheduled for the same shop as the projection.
        val scopeToken = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
        val result = orderRefreshGate.runExclusive(
            inventoryWriteAuthority.shopId to orderId,
        ) {
            fetchAndSaveOrderDetailLocked(
                database = db,
                orderId = orderId,
                orderDetailJson = token,
                notifyRemoteImportListeners = notifyUser,
                writeAuthority = inventoryWriteAuthority,
                recoverySource = recoverySource,
            )
        }
        // Automatic approval is scheduled after both APPLIED and UNCHANGED, so an identical replay
        // still gives waiting batches a chance to be approved.
        if (
            result.disposition == BackendOrderProjectionDisposition.APPLIED ||
            result.disposition == BackendOrderProjectionDisposition.UNCHANGED
        ) {
            H5AutomaticApprovalCoordinator.schedule(
                database = db,
                orderId = orderId,
                token = scopeToken,
                authority = inventoryWriteAuthority,
                source = recoverySource,
            )
        }
        return result
    }

    /**
     * The registry's current authority must equal the captured one; any mismatch or registry
     * failure other than cancellation becomes BackendProjectionIgnoredException with the
     * final-fence code.
     */
    fun requireBackendProjectionFenceInCurrentTransaction(
        inventoryWriteAuthority: GoodsInventoryWriteAuthority,
        recoverySource: BackendOrderRecoverySource?,
    ) {
        recoverySource?.requireCurrent()
        runCatching {
            check(
                GoodsInventoryWriteAuthorityRegistry.currentAuthority(
                    inventoryWriteAuthority.shopId,
                ) == inventoryWriteAuthority,
            ) { "后台投影事务主机身份已改变" }
        }.onFailure { cause ->
            if (cause is CancellationException) throw cause
            throw BackendProjectionIgnoredException(
                "BACKEND_PROJECTION_FINAL_FENCE_LOST",
                cause,
            )
        }.getOrThrow()
    }

    /**
     * Throws IllegalArgumentException when the JSON's id or deptId differs from the expected order
     * and shop.
     */
    fun JSONObject.requireOrderSnapshotIdentity(orderId: Long, deptId: Long) {
        require(
            getLong("id") == orderId &&
                getLong("deptId") == deptId,
        ) { "H5审核订单不属于当前父订单或店铺" }
    }

    fun requireBackendSnapshotChildStructure(
        orderId: Long,
        deptId: Long,
        detailIds: Set<Long>,
        goodsItems: JSONArray,
        packageItems: JSONArray,
        payments: JSONArray,
    ) {
        // Goods must belong to this order, shop and a returned detail, have a positive goods id
        // and valid stored quantities, and a specification item needs a positive spec id.
        val goodsIds = mutableListOf<Long?>()
        for (index in 0 until goodsItems.size) {
            val goods = requireNotNull(goodsItems.getJSONObject(index)) {
                "后台完整订单菜品结构无效 index=$index"
            }
            val goodsId = goods.getLong("id")
            val quantity = goods.getBigDecimal("quantity")
            val weight = goods.getBoolean("weightDishes")
            val refundQuantity = goods.getBigDecimal("refundCount")
            // 已点数量与已退数量之和必须为正
            val minimumQuantity = HandlerCompat.operationCount(refundQuantity, weight) +
                HandlerCompat.operationCount(quantity, weight)
            require(
                goods.getLong("orderId") == orderId &&
                    goods.getLong("deptId") == deptId &&
                    goods.getLong("detailId") in detailIds &&
                    goods.getLong("goodsId")?.let { it > 0L } == true &&
                    HandlerCompat.isValidStoredQuantity(quantity, weight) &&
                    (refundQuantity == null || HandlerCompat.isValidStoredQuantity(refundQuantity, weight)) &&
                    minimumQuantity > 0,
            ) { "后台完整订单菜品父子或店铺归属不完整 itemId=$goodsId" }
            val hasSpecification = goods.getBoolean("hasSpecification") == true
            val specificationId = goods.getLong("specId") ?: 0L
            require(!hasSpecification || specificationId > 0L) {
                "后台完整订单规格菜品缺少规格主键 itemId=$goodsId"
            }
            goodsIds += goodsId
        }
        // Goods, package and payment ids must each be positive and unique within their list.
        BackendOrderProjectionPolicy.requireUniquePositiveIds("菜品", goodsIds)
        val packageIds = mutableListOf<Long?>()
        for (index in 0 until packageItems.size) {
            val packageItem = requireNotNull(packageItems.getJSONObject(index)) {
                "后台完整订单套餐结构无效 index=$index"
            }
            val packageId = packageItem.getLong("id")
            val quantity = packageItem.getInteger("quantity")
            val refundCount = packageItem.getInteger("refundCount") ?: 0
            // A package passes with quantity 0 and refund 2, since the sum 2 is positive, but
            // fails with quantity 0 and refund 0.
            val minimumQuantity = (quantity ?: 0).toLong() + refundCount
            require(
                packageItem.getLong("orderId") == orderId &&
                    packageItem.getLong("deptId") == deptId &&
                    packageItem.getLong("detailId") in detailIds &&
                    packageItem.getLong("packageId")?.let { it > 0L } == true &&
                    quantity != null && quantity >= 0 && refundCount >= 0 &&
                    minimumQuantity > 0L,
            ) { "后台完整订单套餐父子或店铺归属不完整 itemId=$packageId" }
            packageIds += packageId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds("套餐", packageIds)
        val paymentIds = mutableListOf<Long?>()
        for (index in 0 until payments.size) {
            val payment = requireNotNull(payments.getJSONObject(index)) {
                "后台完整订单支付结构无效 index=$index"
            }
            val paymentId = payment.getLong("id")
            val status = PayStatus.fromValue(payment.getString("payStatus"))
            require(
                payment.getLong("orderId") == orderId &&
                    payment.getLong("deptId") == deptId &&
                    status != null,
            ) { "后台完整订单支付父子或店铺归属不完整 paymentId=$paymentId" }
            paymentIds += paymentId
        }
        BackendOrderProjectionPolicy.requireUniquePositiveIds("支付", paymentIds)
    }

    /**
     * Returns null for anything but a JSON object; the order may be wrapped under data, body,
     * content or result, either as an object or as a JSON string.
     */
    fun toCompleteOrderObjectOrNull(orderId: Long, payload: String): JSONObject? {
        val raw = payload.trim()
        if (!raw.startsWith("{")) return null
        val root = try {
            JSON.parseObject(raw)
        } catch (cause: Throwable) {
            if (cause is CancellationException) throw cause
            null
        } ?: return null
        // 订单可能包在 data/body/content/result 中，取第一个能得到对象的字段，否则使用根对象
        val candidate = listOf("data", "body", "content", "result").firstNotNullOfOrNull { key ->
            when (val value = root[key]) {
                is JSONObject -> value
                is String -> try {
                    JSON.parseObject(value)
                } catch (cause: Throwable) {
                    if (cause is CancellationException) throw cause
                    null
                }
                else -> null
            }
        } ?: root
        // The candidate must name this order by id or orderId; a different id or none at all gives
        // null.
        val candidateId = candidate.getLong("id") ?: candidate.getLong("orderId")
        if (candidateId != orderId) return null
        // 禁止把 {"data":true}、接口错误 body 或薄订单状态更新当作完整快照：
        // 它们缺少 details 或菜品/套餐明细。
        return if (
            candidate.containsKey("orderStatus") &&
            (
                try {
                    // A missing or unparseable revision, or a negative one such as -1, rejects the
                    // candidate.
                    candidate.getInteger("revision")
                } catch (cause: Throwable) {
                    if (cause is CancellationException) throw cause
                    null
                }
            )?.let {
                it >= 0
            } == true &&
            candidate.containsKey("details") &&
            (candidate.containsKey("orderGoodsItems") ||
                candidate.containsKey("orderPackageItems"))
        ) candidate else null
    }


    /**
     * Created on first use against the default base URL.
     */
    private val apiService: OrderDetailAuditApiService by lazy {
        CoreNetwork.createService(OrderDetailAuditApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
    }

    suspend fun fetchAndSaveOrderDetailLocked(
        database: CoreRoomDatabase,
        orderId: Long,
        orderDetailJson: String?,
        notifyRemoteImportListeners: Boolean,
        writeAuthority: GoodsInventoryWriteAuthority?,
        requiresInventoryWriteAuthority: Boolean = true,
        alreadyLockedByStateQueue: Boolean = false,
        deferKitchenNotifierUntilCommit: Boolean = false,
        recoverySource: BackendOrderRecoverySource? = null
    ): BackendOrderProjectionResult {
        // Everything inside is wrapped in a Result, so each failure except cancellation becomes a
        // classified projection result rather than an exception.
        val projection: Result<BackendOrderProjectionResult> = try {
            Result.success(run projection@{
                recoverySource?.requireCurrent()
                val token = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
                val shopId = token.shopId
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                // A caller already holding the state queue passes JSON that is parsed without the
                // complete-snapshot test; other callers get a snapshot only if
                // toCompleteOrderObjectOrNull accepts it.
                var pushedOrderJson: JSONObject? =
                    if (alreadyLockedByStateQueue && !orderDetailJson.isNullOrBlank()) {
                        JSON.parseObject(orderDetailJson)
                    } else {
                        toCompleteOrderObjectOrNull(orderId, orderDetailJson.orEmpty())
                    }
                // A pushed snapshot in a terminal status is discarded, so terminal states always
                // come from a fresh remote fetch.
                if (pushedOrderJson != null && !alreadyLockedByStateQueue) {
                    val pushedStatus = KdsStateStore.requireFromStorageValue(pushedOrderJson.getString("orderStatus"))
                    if (pushedStatus in OrderLifecycleStatus.terminalStatuses) {
                        pushedOrderJson = null
                    }
                }
                val completeOrderJson: JSONObject
                if (pushedOrderJson != null) {
                    CoreLogger.i("ApproveQueue", "使用MQTT完整订单内容落库 orderId=$orderId")
                    completeOrderJson = pushedOrderJson
                } else {
                    completeOrderJson = fetchRemoteOrderData(orderId, token, writeAuthority, recoverySource)
                }
                // 远端拉取可能挂起，恢复后重新确认恢复来源仍然有效
                recoverySource?.requireCurrent()
                completeOrderJson.requireOrderSnapshotIdentity(orderId, shopId)
                // The snapshot has persisted children when it carries goods or packages, or any
                // payment that is PAID or REFUND.
                val hasPersistedChildren = completeOrderJson
                    .getJSONArray("orderGoodsItems")
                    ?.isNotEmpty() == true ||
                    completeOrderJson.getJSONArray("orderPackageItems")?.isNotEmpty() == true ||
                    (completeOrderJson.getJSONArray("orderPayments") ?: emptyList<Any?>())
                        .any { payment ->
                            (payment as? JSONObject)?.getString("payStatus") in setOf("PAID", "REFUND")
                        }
                // A VOID snapshot is projected directly when it came from the API, when the order
                // is already stored locally, or when it has persisted children.
                val explicitVoidOrderId =
                    completeOrderJson.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue &&
                        (completeOrderJson.getString("lastModifySource") == "API" ||
                            // 当前门店已持久化同一父单或后台快照带有子表时，PAD/H5 作废也直接投影
                            orderId in HandlerCompat.loadOrderIds(database, shopId, listOf(orderId)) ||
                            hasPersistedChildren)
                // For every other snapshot a stored void-confirmed marker ends the call as
                // UNCHANGED.
                if (!explicitVoidOrderId) {
                    ShopDataScope.requireUnchanged(shopId)
                    if (database.coreKeyValueDao().getByKey("order_void_confirmed:$shopId:$orderId") != null) {
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_ALREADY_VOID"
                        )
                    }
                }
                // A VOID snapshot that is not projected directly runs through
                // BackendVoidOrderLambda under the execution gate and returns APPLIED.
                if (!explicitVoidOrderId &&
                    completeOrderJson.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue
                ) {
                    val voidLambda = BackendVoidOrderLambda(
                        orderId,
                        shopId,
                        completeOrderJson,
                        database,
                        writeAuthority,
                        recoverySource,
                        this,
                        token,
                        null,
                        deferKitchenNotifierUntilCommit
                    )
                    val executionGate = ConfirmedLocalMutation.executionGate
                    executionGate.withLifecycle { voidLambda.invoke() }
                    if (deferKitchenNotifierUntilCommit) {
                        try {
                            OrderSyncTaskService.businessOutboxReplayWakeup.wake()
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            CoreLogger.e("KdsNotice", "厨房提醒已登记，发送唤醒失败", e)
                        }
                    }
                    OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                    if (notifyRemoteImportListeners) {
                        OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                    }
                    return@projection BackendOrderProjectionResult(
                        BackendOrderProjectionDisposition.APPLIED,
                        "BACKEND_ORDER_PROJECTION_APPLIED"
                    )
                }

                val existingOrder = if (explicitVoidOrderId) {
                    database.orderInfoDao().getIncludingDeleted(orderId, shopId)
                } else {
                    database.orderInfoDao().getByIdForShop(orderId, shopId)
                }
                require(
                    completeOrderJson.getLong("id") == orderId &&
                        completeOrderJson.getLong("deptId") == shopId
                ) { "H5审核订单不属于当前父订单或店铺" }
                val parsedOrderSnapshot = parse(completeOrderJson, orderId, shopId)
                val needsRepair = parsedOrderSnapshot.needsRepair(database)
                // The digest must not be blank, since it decides replays and keys the KDS
                // difference.
                val remoteSnapshotDigest = BackendOrderProjectionPolicy.canonicalDigest(completeOrderJson)
                val storedSnapshotDigest = database.coreKeyValueDao()
                    .getByKey(backendSnapshotDigestKey(shopId, orderId))
                    ?.value
                val existingRevision = existingOrder?.revision
                val remoteSnapshotChanged =
                    existingOrder?.orderStatus != completeOrderJson.getString("orderStatus") ||
                        paymentProjectionNeedsRepair(database, orderId, shopId, existingOrder) ||
                        deskProjectionNeedsRepair(explicitVoidOrderId, database, shopId, existingOrder) ||
                        needsRepair
                require(remoteSnapshotDigest.isNotBlank()) { "后台订单快照摘要无效" }
                // The local revision is kept only when the digest matches and nothing needs
                // repair; revision 4 with the same digest stays 4, otherwise nextOrderRevision(4)
                // is used.
                val localRevision = if (
                    existingRevision != null &&
                    storedSnapshotDigest == remoteSnapshotDigest &&
                    !remoteSnapshotChanged
                ) {
                    existingRevision
                } else {
                    nextOrderRevision(existingRevision)
                }
                // A PAD change to a terminal status, seen without a pushed snapshot or with the
                // state-queue lock held, is treated as an explicit status mutation and skips the
                // inventory requirement.
                val explicitOrderStatusMutation = if (!explicitVoidOrderId) {
                    val lastModifySource = completeOrderJson.getString("lastModifySource")
                    val remoteStatus = completeOrderJson.getString("orderStatus")
                    (pushedOrderJson == null || alreadyLockedByStateQueue) &&
                        lastModifySource == "PAD" &&
                        remoteStatus != null &&
                        KdsStateStore.requireFromStorageValue(remoteStatus) in OrderLifecycleStatus.terminalStatuses
                } else {
                    false
                }
                CoreLogger.i(
                    "ApproveQueue",
                    "后台快照生成本地变更序号 orderId=$orderId backendRevision=${completeOrderJson.getInteger("revision")} localChangeSeq=$localRevision"
                )
                val financialFields = OrderRemoteSnapshotItems.financialFields(completeOrderJson)
                val remoteOrderStatus = completeOrderJson.getString("orderStatus")
                val remoteOrderType = OrderType.fromValue(completeOrderJson.getString("orderType"))
                    ?: throw IllegalArgumentException("完整订单缺少可识别的 orderType orderId=$orderId")
                val serviceStaffName = completeOrderJson.getString("serviceStaffName")
                    ?.takeUnless { it.isBlank() }
                    ?: existingOrder?.serviceStaffName
                val remoteCurrencyPoint = completeOrderJson.getInteger("currencyPoint")
                // A remote currency point is clamped to 0..3, so 5 becomes 3 and -1 becomes 0;
                // without one the stored order's value or the formatter default is used.
                val currencyPoint = when {
                    remoteCurrencyPoint != null -> remoteCurrencyPoint.coerceIn(0, 3)
                    existingOrder != null -> existingOrder.currencyPoint
                    else -> CoreMoneyFormatter.decimalPlaces()
                }
                val remoteCurrencyCalculation = completeOrderJson.getString("currencyCalculation")
                val currencyCalculation = when {
                    remoteCurrencyCalculation != null ->
                        ShopEraseRule.resolveCalculation(remoteCurrencyCalculation).value
                    existingOrder != null -> existingOrder.currencyCalculation
                    else -> CoreMoneyFormatter.currencyCalculation().value
                }
                val orderInfoRef = Ref.ObjectRef<OrderInfoEntity>()
                orderInfoRef.element = OrderInfoEntity(
                    completeOrderJson.getLong("id"),
                    completeOrderJson.getString("orderSn"),
                    completeOrderJson.getString("takeNo"),
                    completeOrderJson.getString("orderType"),
                    completeOrderJson.getString("orderMethod") ?: XLog.toOrderMethod(remoteOrderType).apiValue,
                    completeOrderJson.getString("diningType") ?: XLog.toDiningType(remoteOrderType).apiValue,
                    KdsStateStore.requireFromStorageValue(remoteOrderStatus).storageValue,
                    completeOrderJson.getString("orderSource"),
                    completeOrderJson.getLong("vipMemId"),
                    completeOrderJson.getString("phone"),
                    completeOrderJson.getBigDecimal("totalAmount"),
                    completeOrderJson.getBigDecimal("couponAmount"),
                    completeOrderJson.getBigDecimal("discountAmount"),
                    completeOrderJson.getBigDecimal("payAmount"),
                    completeOrderJson.getBigDecimal("eraseAmount"),
                    completeOrderJson.getBigDecimal("changeAmount"),
                    completeOrderJson.getBigDecimal("actualAmount"),
                    completeOrderJson.getString("discountType"),
                    completeOrderJson.getBigDecimal("discountValue"),
                    completeOrderJson.getBigDecimal("discountDiffAmount"),
                    completeOrderJson.getBigDecimal("serviceRate"),
                    completeOrderJson.getBigDecimal("serviceFee"),
                    CoreTimeManager.utcDateTimeToStorage(completeOrderJson.getString("mealEndTime")),
                    completeOrderJson.getString("remark"),
                    completeOrderJson.getString("payType"),
                    completeOrderJson.getLong("deskRecordId"),
                    completeOrderJson.getLong("deskId"),
                    completeOrderJson.getLong("deskAreaId"),
                    completeOrderJson.getString("taxNo"),
                    completeOrderJson.getLong("serviceStaffId"),
                    serviceStaffName,
                    completeOrderJson.getString("additionalFeeItem"),
                    completeOrderJson.getString("reason"),
                    completeOrderJson.getBigDecimal("settleAmount"),
                    CoreTimeManager.utcDateTimeToStorage(completeOrderJson.getString("settleTime")),
                    shopId,
                    localRevision,
                    completeOrderJson.getString("createBy"),
                    CoreTimeManager.utcDateTimeToStorage(completeOrderJson.getString("createTime")),
                    completeOrderJson.getString("updateBy"),
                    CoreTimeManager.utcDateTimeToStorage(completeOrderJson.getString("updateTime")),
                    financialFields.orderMode,
                    financialFields.additionalFee,
                    financialFields.taxAmount,
                    financialFields.goodsIncome,
                    financialFields.calculate,
                    currencyPoint,
                    currencyCalculation,
                    financialFields.receptionPay,
                    financialFields.billingDate,
                    existingOrder?.handoverId,
                    true,
                    completeOrderJson.getString("deviceSn"),
                    completeOrderJson.getBoolean("autoSettle"),
                    completeOrderJson.getLong("settleUserId"),
                    completeOrderJson.getString("settleSource"),
                    completeOrderJson.getBoolean("locked")
                )
                // A flow config must carry positive order and shop ids that match this order and
                // shop.
                val flowConfigJson = completeOrderJson.getJSONObject("orderFlowConfig")
                val orderFlowConfig = if (flowConfigJson != null) {
                    val parentOrderId = flowConfigJson.getLong("id")?.takeIf { it > 0L }
                        ?: throw IllegalArgumentException("H5审核订单流程配置缺少父订单主键")
                    val flowShopId = flowConfigJson.getLong("deptId")?.takeIf { it > 0L }
                        ?: throw IllegalArgumentException("H5审核订单流程配置缺少店铺主键")
                    require(parentOrderId == orderId && flowShopId == shopId) {
                        "H5审核订单流程配置不属于当前店铺或父订单"
                    }
                    OrderFlowConfigEntity(
                        parentOrderId,
                        flowConfigJson.getString("orderType"),
                        flowConfigJson.getString("payModel"),
                        flowConfigJson.getBoolean("autoSettle"),
                        flowConfigJson.getInteger("payTimeoutMin"),
                        flowConfigJson.getString("createBy"),
                        CoreTimeManager.utcDateTimeToStorage(flowConfigJson.getString("createTime")),
                        flowConfigJson.getBoolean("autoReceiving"),
                        flowShopId
                    )
                } else {
                    null
                }
                val details = OrderRemoteSnapshotItems.details(completeOrderJson, orderId, shopId)
                val remoteDetailIds = details.mapNotNull { it.id }.toSet()
                val existingDetailsById = database.orderInfoDetailDao()
                    .getByOrderId(orderId, shopId)
                    .associateBy { it.id }
                // 终态审核结果在本地与远端之间发生了变化的明细
                val approvalTransitions = details.filter { detail ->
                    val existingDetail = existingDetailsById[detail.id]
                    (pushedOrderJson == null || alreadyLockedByStateQueue) &&
                        KdsStateStore.fromValue(detail.approveStatus)?.isTerminal == true &&
                        KdsStateStore.fromValue(existingDetail?.approveStatus)?.isTerminal == true &&
                        existingDetail?.approveStatus != detail.approveStatus
                }
                val hasApprovalTransitions = approvalTransitions.isNotEmpty()
                // refusedToPassed is true when some batch moved from a stored REFUSE to a remote
                // PASS.
                val refusedToPassed = approvalTransitions.any { detail ->
                    existingDetailsById[detail.id]?.approveStatus == "REFUSE" && detail.approveStatus == "PASS"
                }
                val deskRecordId = orderInfoRef.element.deskRecordId
                require(deskRecordId == null || deskRecordId > 0L) {
                    "完整订单包含无效开桌记录主键 orderId=$orderId"
                }
                // The desk record is fetched synchronously for orders not projected as void; scope
                // and authority are checked again after the network call.
                val deskRecord: DeskRecordEntity? = deskRecordId
                    ?.takeIf { !explicitVoidOrderId && it > 0L }
                    ?.let { recordId ->
                        val deskRecordBody = apiService.fetchDeskRecord(orderId).blockingGet().string()
                        ShopDataScope.requireUnchanged(token)
                        requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                        val deskRecordJson = requireSuccess(deskRecordBody).body.getJSONObject("data")
                            ?: throw IllegalArgumentException(
                                "完整订单响应缺少开桌记录 orderId=$orderId recordId=$recordId"
                            )
                        val record = OrderRemoteSnapshotItems.deskRecord(
                            deskRecordJson,
                            recordId,
                            shopId,
                            orderInfoRef.element.orderType
                        )
                        val parentDeskId = record.deskId?.takeIf { it > 0L }
                        // A dine-in order needs a desk on its record, and the record's desk may
                        // not conflict with the order's own desk id.
                        require(!(remoteOrderType == OrderType.DINE_IN && parentDeskId == null)) {
                            "完整订单开桌记录缺少父桌台 recordId=$recordId"
                        }
                        require(
                            parentDeskId == null ||
                                orderInfoRef.element.deskId == null ||
                                orderInfoRef.element.deskId == parentDeskId
                        ) { "完整订单主表与开桌记录父桌台冲突 orderId=$orderId recordId=$recordId" }
                        record
                    }
                // Outside the void path, a dine-in snapshot without a desk record is rejected.
                require(explicitVoidOrderId || remoteOrderType != OrderType.DINE_IN || deskRecord != null) {
                    "堂食完整订单缺少开桌记录 orderId=$orderId"
                }
                orderInfoRef.element = orderInfoRef.element.copy(
                    orderStatus = KdsStateStore.requireFromStorageValue(remoteOrderStatus).storageValue
                )
                // Missing goods, package or payment lists reject the snapshot; payments may arrive
                // under orderPayments or payments.
                val goodsItems = OrderRemoteSnapshotItems.goods(completeOrderJson)
                    ?: throw IllegalArgumentException("完整订单响应缺少菜品子表 orderId=$orderId")
                val packageItems = OrderRemoteSnapshotItems.packages(completeOrderJson)
                    ?: throw IllegalArgumentException("完整订单响应缺少套餐子表 orderId=$orderId")
                val paymentItems = completeOrderJson.getJSONArray("orderPayments")
                    ?: completeOrderJson.getJSONArray("payments")
                    ?: error("完整订单响应缺少支付子表 orderId=$orderId")
                requireBackendSnapshotChildStructure(
                    orderId,
                    shopId,
                    remoteDetailIds,
                    goodsItems,
                    packageItems,
                    paymentItems
                )
                val payments = parseBackendPayments(paymentItems, orderId, shopId)
                val remoteLifecycle = KdsStateStore.requireFromStorageValue(orderInfoRef.element.orderStatus)
                // When the caller does not require inventory, the policy decides from the stored
                // and remote lifecycle and from whether the stock shape is unchanged.
                var requiresInventory = requiresInventoryWriteAuthority
                if (!explicitVoidOrderId && !explicitOrderStatusMutation) {
                    if (!requiresInventory) {
                        val existingGoodsItems = database.orderGoodsItemDao().getByOrderId(orderId, shopId)
                        val existingPackageItems = database.orderPackageItemDao().getByOrderId(orderId, shopId)
                        // 本地或远端已结算、退货、作废时不再比较库存形状
                        val existingLifecycle = existingOrder?.orderStatus
                            ?.let(KdsStateStore::requireFromStorageValue)
                        val stockShapeUnchanged =
                            existingLifecycle == OrderLifecycleStatus.SETTLE ||
                                existingLifecycle == OrderLifecycleStatus.RETURN ||
                                existingLifecycle == OrderLifecycleStatus.VOID ||
                                orderInfoRef.element.orderStatus
                                    ?.let(KdsStateStore::requireFromStorageValue)
                                    .let {
                                        it == OrderLifecycleStatus.SETTLE ||
                                            it == OrderLifecycleStatus.RETURN ||
                                            it == OrderLifecycleStatus.VOID
                                    } ||
                                BackendOrderProjectionPolicy.isPaymentReconciliationStockShapeUnchanged(
                                    existingGoodsItems,
                                    existingPackageItems,
                                    goodsItems,
                                    packageItems
                                )
                        requiresInventory = BackendOrderProjectionPolicy.requiresInventoryForUnclassifiedUpdate(
                            existingOrder != null,
                            if (existingOrder != null) {
                                KdsStateStore.requireFromStorageValue(existingOrder.orderStatus)
                            } else {
                                remoteLifecycle
                            },
                            remoteLifecycle,
                            stockShapeUnchanged
                        )
                    }
                } else {
                    // Explicit void projections and explicit status mutations never require
                    // inventory.
                    requiresInventory = false
                }
                orderInfoRef.element = orderInfoRef.element.copy(
                    payType = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
                )
                val applicationContext = CoreDatabaseManager.applicationContext
                    ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                val initialKdsProcess = OrderInitialKdsProcessPolicy.resolve(
                    KdsNotice.readSummary(applicationContext).responsibilities
                )
                // 事务内按版本判定本次后台快照的处理方式
                val decisionRef = Ref.ObjectRef<BackendSameRevisionDecision?>()
                // The transaction lambda decides how this snapshot is handled and leaves the
                // decision in decisionRef.
                database.runInTransaction(
                    OrderApproveTransactionLambda(
                        token,
                        explicitVoidOrderId,
                        database,
                        orderId,
                        shopId,
                        this,
                        decisionRef,
                        remoteSnapshotDigest,
                        orderInfoRef,
                        payments,
                        writeAuthority,
                        recoverySource,
                        hasApprovalTransitions,
                        parsedOrderSnapshot,
                        refusedToPassed
                    )
                )
                when (requireNotNull(decisionRef.element)) {
                    BackendSameRevisionDecision.IGNORE_STALE ->
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_STALE_REVISION"
                        )

                    // An identical replay only requests desk publications and returns UNCHANGED.
                    BackendSameRevisionDecision.UNCHANGED -> {
                        DeskViewPublicationStore.request(database, token)
                        DeskMutationPublicationStore.request(database, token)
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_IDENTICAL_REPLAY"
                        )
                    }

                    else -> Unit
                }
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                // An order outside the current data scope is logged and rejected with
                // IllegalArgumentException.
                if (!ShopDataScope.contains(orderInfoRef.element.deptId)) {
                    val currentShopId = ShopDataScope.currentShopIdOrNull()
                    val remoteShopId = orderInfoRef.element.deptId
                    CoreLogger.w(
                        "ApproveQueue",
                        "拒绝跨店审核订单 orderId=$orderId currentShopId=$currentShopId remoteShopId=$remoteShopId"
                    )
                    throw IllegalArgumentException(
                        "后台订单店铺不匹配 orderId=$orderId remoteShopId=${orderInfoRef.element.deptId}"
                    )
                }
                ShopDataScope.requireUnchanged(token)
                val projectionCommitted = Ref.BooleanRef()
                val settledByProjection = Ref.BooleanRef()
                // Only a fetched snapshot, or one handled with the state-queue lock held, may
                // close the order's lifecycle.
                val closesLifecycle = (pushedOrderJson == null || alreadyLockedByStateQueue) &&
                    remoteLifecycle in OrderLifecycleStatus.terminalStatuses
                val autoClearBlocker = Ref.ObjectRef<Any?>()
                val deskViewChanged = Ref.BooleanRef()
                val unappliedDecision = Ref.ObjectRef<BackendSameRevisionDecision?>()
                val orderSnapshotApplyLambda = OrderSnapshotApplyLambda(
                    localRevision,
                    orderId,
                    shopId,
                    goodsItems,
                    packageItems,
                    pushedOrderJson,
                    database,
                    deskRecord,
                    writeAuthority,
                    recoverySource,
                    this,
                    orderFlowConfig,
                    initialKdsProcess,
                    existingOrder,
                    remoteLifecycle,
                    remoteOrderType,
                    token,
                    parsedOrderSnapshot,
                    null,
                    remoteSnapshotDigest,
                    payments,
                    details,
                    remoteDetailIds,
                    projectionCommitted,
                    settledByProjection,
                    deskViewChanged,
                    unappliedDecision,
                    orderInfoRef,
                    autoClearBlocker,
                    deferKitchenNotifierUntilCommit,
                    explicitOrderStatusMutation,
                    explicitVoidOrderId,
                    requiresInventory,
                    alreadyLockedByStateQueue,
                    closesLifecycle,
                    hasApprovalTransitions,
                    refusedToPassed
                )
                val executionGate = ConfirmedLocalMutation.executionGate
                // The apply lambda runs under the execution gate and reports through its refs
                // whether it committed, settled the order or changed the desk view.
                executionGate.withLifecycle { orderSnapshotApplyLambda.invoke() }
                ShopDataScope.requireUnchanged(token)
                // When nothing was committed, the unapplied decision picks the result, and an
                // unexpected decision is an error.
                if (!projectionCommitted.element) {
                    return@projection when (unappliedDecision.element) {
                        BackendSameRevisionDecision.IGNORE_STALE -> BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_STALE_REVISION"
                        )

                        BackendSameRevisionDecision.UNCHANGED -> BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_IDENTICAL_REPLAY"
                        )

                        else -> error(
                            "后台事务没有可提交的投影结果 orderId=$orderId decision=${unappliedDecision.element}"
                        )
                    }
                }
                if (deferKitchenNotifierUntilCommit) {
                    try {
                        OrderSyncTaskService.businessOutboxReplayWakeup.wake()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        CoreLogger.e("KdsNotice", "厨房提醒已登记，发送唤醒失败", e)
                    }
                }
                if (deskViewChanged.element) {
                    DeskViewPublicationStore.request(database, token)
                    DeskMutationPublicationStore.request(database, token)
                }
                // A backfill failure is logged and does not change the APPLIED result.
                val backfillResult: Result<Boolean> = try {
                    Result.success(
                        backfillPendingApprovalSnapshotsFromCommittedOrder(database, orderId, token) {
                            recoverySource?.requireCurrent()
                        }
                    )
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }
                backfillResult.exceptionOrNull()?.let { backfillError ->
                    CoreLogger.e("ApproveQueue", "后台完整订单回写审核展示失败 orderId=$orderId", backfillError)
                }
                // Post-settlement table handling starts only when the projection settled the order
                // and no auto-clear blocker was recorded.
                if (settledByProjection.element && autoClearBlocker.element == null) {
                    val postSettlementContext = CoreDatabaseManager.applicationContext
                        ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                    AutoTableClearCoordinator.applyPostSettlementPolicyAsync(
                        postSettlementContext,
                        database,
                        orderId,
                        token
                    )
                }
                OrderSyncBridge.notifyOrderChanged(database, token, orderId)
                if (!explicitVoidOrderId) {
                    // Inventory changes are reported for every applied projection except explicit
                    // void ones.
                    GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                        database,
                        token,
                        "backend_order_projection"
                    )
                }
                if (notifyRemoteImportListeners) {
                    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
                }
                CoreLogger.i("ApproveQueue", "后台订单数据落库完成 orderId=$orderId")
                BackendOrderProjectionResult(
                    BackendOrderProjectionDisposition.APPLIED,
                    "BACKEND_ORDER_PROJECTION_APPLIED"
                )
            })
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        // Retry failures are logged as warnings and other failures as errors, then classified into
        // a result.
        val failure = projection.exceptionOrNull()
        if (failure != null) {
            if (failure is CancellationException) throw failure
            if (failure is BackendProjectionRetryException) {
                CoreLogger.w("ApproveQueue", "后台订单投影等待重试 orderId=$orderId code=${failure.code}")
            } else {
                CoreLogger.e("ApproveQueue", "后台订单数据投影失败 orderId=$orderId", failure)
            }
            return classifyBackendProjectionFailure(failure)
        }
        return projection.getOrThrow()
    }



    /**
     * The fee rows of a complete backend order (its taxRecords and additionalRecords, the names
     * the order report sends) as the repair the projection applies: a missing list leaves that
     * table as stored; every row must belong to the order and shop.
     */
    private fun parse(json: com.alibaba.fastjson.JSONObject, orderId: Long, shopId: Long): CoreAdHttpDataSource {
        // A missing key yields null, which leaves that fee table as stored; each row must be an
        // object belonging to this order and shop.
        fun rows(key: String): List<com.alibaba.fastjson.JSONObject>? =
            json.getJSONArray(key)?.mapIndexed { index, value ->
                val row = value as? com.alibaba.fastjson.JSONObject
                    ?: throw IllegalArgumentException("后台订单费用结构无效 key=$key index=$index")
                require(row.getLong("orderId") == orderId && row.getLong("deptId") == shopId) {
                    "后台订单费用不属于当前订单或门店 key=$key index=$index"
                }
                row
            }
        val taxes = rows("taxRecords")?.map {
            OrderTaxRecordEntity(
                it.getLong("id"), it.getBoolean("status"), it.getLong("orderId"), it.getLong("taxId"),
                it.getString("taxName"), it.getBigDecimal("taxAmount"), it.getLong("deptId"), it.getString("createBy"),
                CoreTimeManager.utcDateTimeToStorage(it.getString("createTime")),
            )
        }
        val additions = rows("additionalRecords")?.map {
            OrderAdditionalRecordEntity(
                it.getLong("id"), it.getBoolean("status"), it.getLong("orderId"), it.getLong("additionalId"),
                it.getString("additionalName"), it.getBigDecimal("additionalAmount"), it.getLong("deptId"),
                it.getString("createBy"), CoreTimeManager.utcDateTimeToStorage(it.getString("createTime")),
            )
        }
        // Tax and additional-fee ids must each be positive and unique.
        taxes?.let { BackendOrderProjectionPolicy.requireUniquePositiveIds("税费", it.map(OrderTaxRecordEntity::id)) }
        additions?.let { BackendOrderProjectionPolicy.requireUniquePositiveIds("附加费", it.map(OrderAdditionalRecordEntity::id)) }
        return CoreAdHttpDataSource().apply {
            position = orderId
            length = shopId
            uri = taxes?.let { FeeRows(it, true) }
            source = additions?.let { FeeRows(it, true) }
        }
    }

    /**
     * 从服务器获取订单数据
     * @param orderId 订单ID
     * @return 订单数据的JSONObject，响应中没有订单数据时抛出IllegalArgumentException
     */
    internal suspend fun fetchRemoteOrderData(
        orderId: Long,
        scopeToken: ShopDataScopeToken,
        backendAuthority: GoodsInventoryWriteAuthority? = null,
        backendAuthoritySource: BackendOrderRecoverySource? = null
    ): com.alibaba.fastjson.JSONObject {
        // After the network wait, cancellation, recovery source, scope and authority are all
        // checked before the body is parsed; the source is passed as null to the fence check
        // because it was just confirmed.
        val responseBody = apiService.fetchOrderDetail(orderId).awaitNetworkText()
        currentCoroutineContext().ensureActive()
        backendAuthoritySource?.requireCurrent()
        ShopDataScope.requireUnchanged(scopeToken)
        requireBackendProjectionAuthorityCurrent(scopeToken, backendAuthority, null)
        val json = requireSuccess(responseBody)
        // A success response without a data object throws, and the returned order must match the
        // requested id and the token's shop.
        return requireNotNull(json.body.getJSONObject("data")) {
            "后台成功响应没有订单数据 orderId=$orderId"
        }.also { remoteOrder ->
            remoteOrder.requireOrderSnapshotIdentity(orderId, scopeToken.shopId)
        }
    }

    suspend fun refreshImportedLocalSnapshot(scopeToken: ShopDataScopeToken) {
        val database = CoreDatabaseManager.database
        // Under reconciliationLock the scope is checked before and after the load, so a shop
        // change during the reload surfaces as an exception.
        reconciliationLock.withLock {
            ShopDataScope.requireUnchanged(scopeToken)
            loadFromDatabase(database, scopeToken)
            ShopDataScope.requireUnchanged(scopeToken)
        }
    }
}
