package com.selvero.xyxpos.core.data.order

import androidx.activity.EdgeToEdgeBase
import androidx.core.os.HandlerCompat
import androidx.room.util.CursorUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.jvm.internal.Ref
import kotlin.text.requireSuccess
import java.util.concurrent.CancellationException

object OrderApproveQueueManager {

    /**
     * The SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    @JvmField
    val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderApproveQueueManager"))

    private val apiService: OrderDetailAuditApiService by lazy { apiService<OrderDetailAuditApiService>() }

    /**
     * This projects a complete backend order snapshot, either pushed or fetched, into the local
     * tables for the current shop. It returns APPLIED or UNCHANGED, or a classified failure.
     */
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
        // Every throwable except cancellation becomes a failed Result, which is classified at the
        // end. Cancellation is rethrown so the coroutine still cancels. kotlinx
        // CancellationException is this same JVM type.
        val projection: Result<BackendOrderProjectionResult> = try {
            Result.success(run projection@{
                // The recovery source must still be current before any read. Its token takes
                // precedence over the shop token captured now.
                recoverySource?.requireCurrent()
                val token = recoverySource?.identity?.token ?: ShopDataScope.captureToken()
                val shopId = token.shopId
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
                // When the state queue holds the lock and JSON was supplied, that JSON is parsed
                // as-is. Otherwise toCompleteOrderObjectOrNull may return null, which forces a
                // remote fetch.
                var pushedOrderJson: JSONObject? =
                    if (alreadyLockedByStateQueue && !orderDetailJson.isNullOrBlank()) {
                        JSON.parseObject(orderDetailJson)
                    } else {
                        toCompleteOrderObjectOrNull(orderId, orderDetailJson)
                    }
                // A terminal status pushed over MQTT is discarded unless the state queue already
                // holds the lock. The order is then fetched from the backend instead. An
                // unrecognised orderStatus makes requireFromStorageValue throw, which fails the
                // projection.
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
                requireOrderSnapshotIdentity(completeOrderJson, orderId, shopId)
                // A missing goods, package or payment array counts as empty. Payments count only
                // with payStatus PAID or REFUND.
                val hasPersistedChildren = completeOrderJson
                    .getJSONArray("orderGoodsItems")
                    ?.isNotEmpty() == true ||
                    completeOrderJson.getJSONArray("orderPackageItems")?.isNotEmpty() == true ||
                    (completeOrderJson.getJSONArray("orderPayments") ?: emptyList<Any?>())
                        .any { payment ->
                            (payment as? JSONObject)?.getString("payStatus") in setOf("PAID", "REFUND")
                        }
                // A VOID snapshot counts as an explicit void only when the API made the change, or
                // this shop already stores the same parent order, or the snapshot carries goods,
                // package or PAID/REFUND payment rows. Such a void goes through the full
                // projection below. Any other VOID snapshot takes the void lambda branch.
                val explicitVoidOrderId =
                    completeOrderJson.getString("orderStatus") == OrderLifecycleStatus.VOID.storageValue &&
                        (completeOrderJson.getString("lastModifySource") == "API" ||
                            // 当前门店已持久化同一父单或后台快照带有子表时，PAD/H5 作废也直接投影
                            orderId in HandlerCompat.loadOrderIds(database, shopId, listOf(orderId)) ||
                            hasPersistedChildren)
                if (!explicitVoidOrderId) {
                    ShopDataScope.requireUnchanged(shopId)
                    // Without explicit-void authority, an existing void-confirmed key for this
                    // shop and order stops the projection before anything is written.
                    if (database.coreKeyValueDao().getByKey("order_void_confirmed:$shopId:$orderId") != null) {
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_ALREADY_VOID"
                        )
                    }
                }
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
                    // The kitchen wake-up is sent only after the gated mutation returns. A failure
                    // here is logged and does not change the result, but cancellation propagates.
                    if (deferKitchenNotifierUntilCommit) {
                        try {
                            KdsOrderNoticeProducer.onPendingCommitted?.invoke()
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

                // An explicit void also reads soft-deleted rows, so an already deleted local order
                // is still matched.
                val existingOrder = if (explicitVoidOrderId) {
                    database.orderInfoDao().getIncludingDeleted(orderId, shopId)
                } else {
                    database.orderInfoDao().getByIdForShop(orderId, shopId)
                }
                // The snapshot id and deptId must match this parent order and shop. Otherwise an
                // IllegalArgumentException fails the projection.
                require(
                    completeOrderJson.getLong("id") == orderId &&
                        completeOrderJson.getLong("deptId") == shopId
                ) { "H5审核订单不属于当前父订单或店铺" }
                val parsedOrderSnapshot = CursorUtil.parse(completeOrderJson, orderId, shopId)
                val needsRepair = parsedOrderSnapshot.needsRepair(database)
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
                // The digest must be non-blank before it is compared with the stored digest.
                require(remoteSnapshotDigest.isNotBlank()) { "后台订单快照摘要无效" }
                // The stored revision is kept only when a local order exists, the stored digest
                // equals the remote digest, and no status, payment, desk or parse repair is
                // pending. Example: existing revision 7 with matching digest and nothing to repair
                // stays 7. Any single mismatch takes nextOrderRevision(7), and a new order takes
                // nextOrderRevision(null).
                val localRevision = if (
                    existingRevision != null &&
                    storedSnapshotDigest == remoteSnapshotDigest &&
                    !remoteSnapshotChanged
                ) {
                    existingRevision
                } else {
                    EdgeToEdgeBase.nextOrderRevision(existingRevision)
                }
                // This is true only for a fetched snapshot, or one handled under the state-queue
                // lock, whose last modifier is PAD and whose status is terminal. Pushed MQTT
                // content never sets it.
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
                val remoteOrderType = KdsStateStore.orderTypeFromValue(completeOrderJson.getString("orderType"))
                    ?: throw IllegalArgumentException("完整订单缺少可识别的 orderType orderId=$orderId")
                // A blank remote staff name keeps the locally stored name instead of clearing it.
                val serviceStaffName = completeOrderJson.getString("serviceStaffName")
                    ?.takeUnless { it.isBlank() }
                    ?: existingOrder?.serviceStaffName
                val remoteCurrencyPoint = completeOrderJson.getInteger("currencyPoint")
                // A remote precision is clamped to 0..3, so 5 becomes 3 and -1 becomes 0. Without
                // it, the local order's value is used, then the formatter default.
                val currencyPoint = when {
                    remoteCurrencyPoint != null -> remoteCurrencyPoint.coerceIn(0, 3)
                    existingOrder != null -> existingOrder.currencyPoint
                    else -> CoreMoneyFormatter.decimalPlaces()
                }
                val remoteCurrencyCalculation = completeOrderJson.getString("currencyCalculation")
                // The same precedence as currencyPoint applies: the remote value, then the local
                // order, then the formatter default.
                val currencyCalculation = when {
                    remoteCurrencyCalculation != null ->
                        ShopEraseRule.resolveCurrencyCalculation(remoteCurrencyCalculation).value
                    existingOrder != null -> existingOrder.currencyCalculation
                    else -> CoreMoneyFormatter.currencyCalculation().value
                }
                // This is held in a Ref so the transaction and apply lambdas read the latest copy.
                // Later copy() calls replace the element.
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
                val flowConfigJson = completeOrderJson.getJSONObject("orderFlowConfig")
                val orderFlowConfig = if (flowConfigJson != null) {
                    // The flow config must name a positive id and deptId equal to this order and
                    // shop. A zero, negative or missing key throws.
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
                // This is set only when a detail moves from REFUSE locally to PASS remotely.
                val refusedToPassed = approvalTransitions.any { detail ->
                    existingDetailsById[detail.id]?.approveStatus == "REFUSE" && detail.approveStatus == "PASS"
                }
                val deskRecordId = orderInfoRef.element.deskRecordId
                // A desk record id of zero or less is rejected, while null means the order has no
                // desk record.
                require(deskRecordId == null || deskRecordId > 0L) {
                    "完整订单包含无效开桌记录主键 orderId=$orderId"
                }
                // The desk record is fetched only for orders that are not explicit voids.
                // blockingGet holds the IO thread until the response arrives. The shop scope and
                // write authority are checked again afterwards, because either can change during
                // the wait.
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
                        // A dine-in order whose desk record has no positive parent desk is
                        // rejected.
                        require(!(remoteOrderType == OrderType.DINE_IN && parentDeskId == null)) {
                            "完整订单开桌记录缺少父桌台 recordId=$recordId"
                        }
                        // When both the order row and the desk record name a desk, they must be
                        // the same desk. A missing desk on either side is accepted.
                        require(
                            parentDeskId == null ||
                                orderInfoRef.element.deskId == null ||
                                orderInfoRef.element.deskId == parentDeskId
                        ) { "完整订单主表与开桌记录父桌台冲突 orderId=$orderId recordId=$recordId" }
                        record
                    }
                // Every dine-in order that is not an explicit void must end up with a desk record.
                require(explicitVoidOrderId || remoteOrderType != OrderType.DINE_IN || deskRecord != null) {
                    "堂食完整订单缺少开桌记录 orderId=$orderId"
                }
                orderInfoRef.element = orderInfoRef.element.copy(
                    orderStatus = KdsStateStore.requireFromStorageValue(remoteOrderStatus).storageValue
                )
                // A missing goods, package or payment array is an error, not an empty list.
                // Payments fall back to the "payments" key.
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
                val remoteLifecycle = KdsStateStore.lifecycleFromStorageValue(orderInfoRef.element.orderStatus)
                var requiresInventory = requiresInventoryWriteAuthority
                // If the caller waives inventory authority, need is recomputed. Stock shape counts
                // as unchanged when the local or remote lifecycle is SETTLE, RETURN or VOID, or
                // when the goods and package rows match for the policy. Explicit voids and
                // explicit PAD status mutations never require inventory authority.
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
                                KdsStateStore.lifecycleFromStorageValue(existingOrder.orderStatus)
                            } else {
                                remoteLifecycle
                            },
                            remoteLifecycle,
                            stockShapeUnchanged
                        )
                    }
                } else {
                    requiresInventory = false
                }
                // The stored payType is rebuilt from the parsed payment rows, replacing the value
                // sent by the backend.
                orderInfoRef.element = orderInfoRef.element.copy(
                    payType = OrderPaymentSummaryPolicy.aggregatePayTypes(payments)
                )
                // Without an application context from prepare(context), the projection fails
                // before the kitchen responsibilities are read.
                val applicationContext = CoreDatabaseManager.applicationContext
                    ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
                val initialKdsProcess = OrderInitialKdsProcessPolicy.resolve(
                    KdsNotice.readSummary(applicationContext).responsibilities
                )
                // 事务内按版本判定本次后台快照的处理方式
                val decisionRef = Ref.ObjectRef<BackendSameRevisionDecision?>()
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
                // The transaction lambda must set decisionRef. If it stays null, requireNotNull
                // throws and the projection fails.
                when (requireNotNull(decisionRef.element)) {
                    // A stale revision returns UNCHANGED after the transaction without any further
                    // writes or notifications.
                    BackendSameRevisionDecision.REJECT_STALE ->
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_STALE_REVISION"
                        )

                    // An identical replay writes nothing more, but it still requests desk view and
                    // desk mutation publication.
                    BackendSameRevisionDecision.IDENTICAL_REPLAY -> {
                        DeskViewPublicationStore.request(database, token)
                        DeskMutationPublicationStore.request(database, token)
                        return@projection BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_IDENTICAL_REPLAY"
                        )
                    }

                    else -> Unit
                }
                // The authority and shop scope are checked again after the transaction. A deptId
                // outside the current scope is logged with both shop ids and rejected.
                requireBackendProjectionAuthorityCurrent(token, writeAuthority, recoverySource)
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
                // The lifecycle closes only for a terminal status from a fetched snapshot, or from
                // one handled under the state-queue lock.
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
                executionGate.withLifecycle { orderSnapshotApplyLambda.invoke() }
                ShopDataScope.requireUnchanged(token)
                // Without a commit, the only accepted outcomes are a stale revision or an
                // identical replay. Any other decision, including null, is raised as an error and
                // reported through the failure path.
                if (!projectionCommitted.element) {
                    return@projection when (unappliedDecision.element) {
                        BackendSameRevisionDecision.REJECT_STALE -> BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_STALE_REVISION"
                        )

                        BackendSameRevisionDecision.IDENTICAL_REPLAY -> BackendOrderProjectionResult(
                            BackendOrderProjectionDisposition.UNCHANGED,
                            "BACKEND_ORDER_IDENTICAL_REPLAY"
                        )

                        else -> error(
                            "后台事务没有可提交的投影结果 orderId=$orderId decision=${unappliedDecision.element}"
                        )
                    }
                }
                // The notice is already registered at this point, so a wake-up failure is only
                // logged.
                if (deferKitchenNotifierUntilCommit) {
                    try {
                        KdsOrderNoticeProducer.onPendingCommitted?.invoke()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        CoreLogger.e("KdsNotice", "厨房提醒已登记，发送唤醒失败", e)
                    }
                }
                // Desk publications are requested only when the apply step reports a desk view
                // change.
                if (deskViewChanged.element) {
                    DeskViewPublicationStore.request(database, token)
                    DeskMutationPublicationStore.request(database, token)
                }
                // A backfill failure is logged and does not undo the committed projection.
                // Cancellation is still rethrown. The callback stops the backfill once the
                // recovery source is no longer current.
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
                // Post-settlement auto-clear runs only when this projection itself settled the
                // order and the apply step recorded no blocker.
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
                // Explicit voids skip the inventory change report.
                if (!explicitVoidOrderId) {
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
        // Retry-pending failures are logged as warnings and all others as errors. Both are
        // returned as a classified result instead of being thrown.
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
}
