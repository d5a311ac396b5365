package com.selvero.xyxpos.core.data.order

import androidx.activity.EdgeToEdgeBase
import androidx.compose.ui.unit.DpKt
import androidx.core.os.HandlerCompat
import androidx.core.view.WindowCompat
import androidx.room.util.CursorUtil
import androidx.room.util.TableInfoKt
import androidx.tracing.Trace
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.elvishew.xlog.XLog
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.hjq.toast.Toaster
import kotlin.jvm.internal.Ref
import kotlin.math.MathKt
import java.math.BigDecimal

object OrderApproveQueueManager {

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
        recoverySource: BackendOrderRecoverySource,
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
        // The shop scope is checked here and again at the very end, so that a scope change during
        // the projection fails the call.
        ShopDataScope.requireUnchanged(token)
        val baseline = if (captureKdsBaseline) {
            KdsOrderNoticeProducer.captureBackendBaseline(orderId, database, token)
        } else {
            null
        }
        if (confirmsLocalMutation) {
            // Confirming a local mutation requires that no order report is still pending for this
            // order.
            ConfirmedLocalMutation.requireNoPendingOrderReport(database, shopId, orderId)
        }
        // A void projection must also see soft-deleted orders. The normal path reads only live
        // rows for this shop.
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
        var storedDigest = database.coreKeyValueDao().getByKey(backendSnapshotDigestKey(shopId, orderId))?.value
        if (forceReprojection ||
            paymentProjectionNeedsRepair(database, orderId, shopId, existingOrder) ||
            deskProjectionNeedsRepair(voidProjection, database, shopId, existingOrder) ||
            projectionRepair.needsRepair(database)
        ) {
            // Clearing the stored digest makes the decision treat this snapshot as never seen. An
            // unchanged digest then cannot produce SKIP_UNCHANGED while payments, the desk or the
            // repair source still need rewriting.
            storedDigest = null
        }
        val localOrderStatus = existingOrder?.orderStatus
        val decision = BackendOrderProjectionPolicy.decideSnapshot(
            storedDigest,
            snapshotDigest,
            existingOrder != null,
            if (ignoreLocalRefuse && localOrderStatus == OrderLifecycleStatus.REFUSE.storageValue) null else localOrderStatus,
            remoteOrderRef.element.orderStatus,
        )
        decisionRef.element = decision
        when (decision) {
            // A null decision is treated as a failure rather than a skip.
            null -> throw IllegalStateException("后台订单最终 revision 裁决缺失")
            // Both skip paths still require the projection fence before returning, even though
            // nothing is written.
            BackendSameRevisionDecision.IGNORE_CLOSED_REOPEN -> {
                CoreLogger.i(
                    "ApproveQueue",
                    "忽略重开已结束订单的后台快照 orderId=$orderId incomingProjectionRevision=$projectionRevision" +
                        " localRevision=${existingOrder?.revision}"
                )
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                return
            }
            BackendSameRevisionDecision.SKIP_UNCHANGED -> {
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                return
            }
            BackendSameRevisionDecision.APPLY_NEWER_REVISION,
            BackendSameRevisionDecision.REPAIR_SAME_REVISION,
            BackendSameRevisionDecision.APPLY_FIRST_SNAPSHOT -> {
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
                // The baseline is saved only when none exists yet. It is computed from the goods
                // and packages read before any write, and never for a void projection.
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
                    // A closed remote status counts only outside void projections. A void
                    // projection is closed only if the local order was already closed.
                    lifecycle == OrderLifecycleStatus.SETTLE ||
                        lifecycle == OrderLifecycleStatus.RETURN ||
                        lifecycle == OrderLifecycleStatus.VOID
                } == true || (!voidProjection && remoteOrderRef.element.orderStatus?.let { status ->
                    val lifecycle = KdsStateStore.requireFromStorageValue(status)
                    lifecycle == OrderLifecycleStatus.SETTLE ||
                        lifecycle == OrderLifecycleStatus.RETURN ||
                        lifecycle == OrderLifecycleStatus.VOID
                } == true)

                // The stock shape must stay unchanged unless this is a void projection, shape
                // changes are allowed, inventory is already closed, or a local mutation is being
                // confirmed.
                if (!voidProjection && !stockShapeChangeAllowed && !inventoryClosed && !confirmsLocalMutation) {
                    BackendOrderProjectionPolicy.requirePaymentReconciliationStockShapeUnchanged(
                        localGoods,
                        localPackages,
                        goodsArray,
                        packageArray
                    )
                }

                // The same REFUSE exception applies here. When the local order is absent or
                // ignored, the local status falls back to the remote status, so the regression
                // check compares the remote status with itself.
                val statusSourceOrder =
                    if (existingOrder != null &&
                        !(ignoreLocalRefuse && existingOrder.orderStatus == OrderLifecycleStatus.REFUSE.storageValue)
                    ) {
                        existingOrder
                    } else {
                        null
                    }
                val localStatus = KdsStateStore.fromStorageValue(
                    if (statusSourceOrder != null) statusSourceOrder.orderStatus else remoteOrderRef.element.orderStatus
                )
                val remoteStatus = KdsStateStore.fromStorageValue(remoteOrderRef.element.orderStatus)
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
                val projectedPayments = TableInfoKt.projectBackendChange(mergedOrder, mergedPayments)
                projected.element = true
                val payTypes = OrderPaymentSummaryPolicy.aggregatePayTypes(projectedPayments)
                // Local fields are merged a second time on top of the copy with the recomputed
                // actual amount and pay types. This keeps those local fields in effect after the
                // copy.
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
                // The void confirmation key is removed and the void flag is saved before the order
                // row is written. inTransaction must be true, or check throws.
                if (voidProjection) {
                    check(database.inTransaction())
                    ShopDataScope.requirePublishedBinding(token)
                    database.coreKeyValueDao().deleteByKey("order_void_confirmed:${token.shopId}:$orderId")
                    HandlerCompat.saveInCurrentTransaction(database, token, orderId, true)
                }
                // The order row is written here and again further down, because its meal end time
                // can only be resolved after goods and packages are saved. Both writes run in the
                // same transaction.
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
                    val continuationState =
                        database.orderApprovalContinuationDao().getByDetailId(detailId, shopId)?.state
                    val hasLocalItems = localGoods.any { it.detailId == detailId } ||
                        localPackages.any { it.detailId == detailId }
                    val approveStatus = detail.approveStatus?.trim()?.uppercase()
                    // A local detail survives the rewrite if any of these hold: it has a non-blank
                    // sourceSn, its approve status is PASS, REFUSE or CANCEL (trimmed and
                    // upper-cased, so " pass " counts), its continuation is COMMITTED or
                    // COMPLETED, or it is PENDING and still owns goods or packages. A PENDING
                    // continuation with no items is dropped.
                    val retained = !detail.sourceSn.isNullOrBlank() ||
                        approveStatus in setOf("PASS", "REFUSE", "CANCEL") ||
                        continuationState == "COMMITTED" ||
                        continuationState == "COMPLETED" ||
                        (continuationState == "PENDING" && hasLocalItems)
                    if (retained) detailId else null
                }.toSet()
                // All details are replaced when no detail JSON came with the snapshot or when
                // replaceAllDetails is set.
                val mergedDetails = OrderRemoteSnapshotItems.mergeDetails(
                    remoteDetails,
                    localDetails,
                    retainedDetailIds,
                    detailJson == null || replaceAllDetails
                )
                // Details are replaced wholesale. An empty merge result leaves the order with no
                // detail rows.
                database.orderInfoDetailDao().deleteByOrderId(orderId, shopId)
                if (mergedDetails.isNotEmpty()) {
                    database.orderInfoDetailDao().insertAll(mergedDetails)
                }

                if (remoteDeskRecord != null) {
                    val localDeskRecord = remoteDeskRecord.id?.let { database.deskRecordDao().getById(it, shopId) }
                    val localDesk = remoteDeskRecord.deskId?.let { database.deskInfoDao().getById(it, shopId) }
                    // The local record exists and currently holds its desk. Only then may this
                    // projection change the desk row.
                    val ownsCurrentDesk = localDeskRecord != null &&
                        Trace.currentDesk(database, localDeskRecord, shopId) != null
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
                    val shouldCloseRecoveredDesk = HandlerCompat.shouldCloseRecoveredDesk(
                        deskClosureRequested,
                        recordOrders.map { it.orderStatus },
                        remoteDeskRecord.status == false
                    )
                    if (shouldCloseRecoveredDesk) {
                        // A blank close time counts as missing and is replaced by the current UTC
                        // time.
                        val closeTime = mergedRecord.closeTime?.takeUnless { it.isBlank() }
                            ?: CoreTimeManager.currentUtcDateTime()
                        mergedRecord = mergedRecord.copy(
                            closeTime = closeTime,
                            status = false,
                            orderStatus = savedOrder.orderStatus,
                            deskFlowStatus = "EMPTY",
                        )
                    }
                    database.deskRecordDao().insert(mergedRecord)
                    val recordDeskId = mergedRecord.deskId
                    // The desk is marked TO_BE_CLEANED only if this record is still the active
                    // record for that desk. A newer record on the same desk therefore keeps its
                    // desk status.
                    if (ownsCurrentDesk && settled.element && mergedRecord.deskFlowStatus == "TO_BE_CLEANED" &&
                        recordDeskId != null
                    ) {
                        val activeRecord = database.deskRecordDao().getActiveByDeskId(recordDeskId, shopId)
                        if (activeRecord?.id == mergedRecord.id) {
                            val desk = database.deskInfoDao().getById(recordDeskId, shopId)
                            if (desk != null) {
                                database.deskInfoDao().update(desk.copy(status = "TO_BE_CLEANED"))
                            }
                        }
                    }
                    if (ownsCurrentDesk && (confirmsLocalMutation || shouldCloseRecoveredDesk) &&
                        mergedRecord.status == false && recordDeskId != null
                    ) {
                        // The desk becomes EMPTY only when no active record remains on it. The
                        // closed desk id is reported only when the closure came from recovery, not
                        // from a confirmed local mutation.
                        if (database.deskRecordDao().getActiveByDeskId(recordDeskId, shopId) == null) {
                            val desk = database.deskInfoDao().getById(recordDeskId, shopId)
                            if (desk != null) {
                                database.deskInfoDao().update(desk.copy(status = DeskStatusEnum.EMPTY.remoteValue))
                                if (shouldCloseRecoveredDesk) {
                                    closedDeskIdRef.element = recordDeskId
                                }
                            }
                        }
                    }
                    // Publication happens only for a positive desk id, and only when the stored
                    // record or the desk row differs from what was read before the writes.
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

                val remoteGoods = (0 until goodsArray.size).mapNotNull { index ->
                    val item = goodsArray.getJSONObject(index) ?: return@mapNotNull null
                    // Every goods row must belong to this shop and order and to a detail returned
                    // in this batch. Otherwise require throws and nothing further is written by
                    // this call.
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
                    // For a completed item a missing remote end time falls back to the local one.
                    // Otherwise the remote value is used, even when it is null.
                    val mealEndTime = if (completed) {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime")) ?: localItem?.mealEndTime
                    } else {
                        CoreTimeManager.utcDateTimeToStorage(item.getString("mealEndTime"))
                    }
                    // A completed item never reports fewer served than ordered. The count is the
                    // maximum of the remote, local and quantity values, with null read as zero.
                    // For example, remote 1, local 2 and quantity 3 give 3.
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
                    // Goods also restore the local rush status and rush time, which packages do
                    // not carry.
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
                val remoteGoodsIds = remoteGoods.mapNotNull { it.id }.toSet()
                // A local item missing from the remote array is kept only when inventory is closed
                // or its detail is in the retained set. All other local-only items are removed by
                // the rewrite below.
                val keptLocalGoods = localGoods.filter { local ->
                    val id = local.id
                    (id == null || id !in remoteGoodsIds) &&
                        (inventoryClosed || local.detailId?.let { it in retainedDetailIds } == true)
                }
                val savedGoods = remoteGoods + keptLocalGoods
                // When inventory is closed, rows are upserted only if they differ from the stored
                // row, and nothing is deleted. Otherwise the whole set for the order is deleted
                // and rewritten.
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
                    // Packages obey the same shop, order and returned-batch rules as goods.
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

                // Goods are counted with getOperationCount, while packages use their stored
                // quantity.
                val mealSnapshots = savedGoods.map {
                    OrderMealCompletionPolicy.ItemSnapshot(TableInfoKt.getOperationCount(it), it.kdsProcess, it.mealEndTime)
                } + savedPackages.map {
                    OrderMealCompletionPolicy.ItemSnapshot(it.quantity, it.kdsProcess, it.mealEndTime)
                }
                val resolvedMealEndTime = MathKt.resolveMealEndTime(
                    savedOrder.updateTime ?: CoreTimeManager.currentUtcDateTime(),
                    mealSnapshots
                )
                // A void projection keeps the meal end time already on the order instead of the
                // resolved one.
                database.orderInfoDao().insert(
                    savedOrder.copy(
                        mealEndTime = if (voidProjection) savedOrder.mealEndTime else resolvedMealEndTime,
                    )
                )
                // Payments are replaced wholesale from the projected list. An empty list leaves
                // the order with no payment rows.
                database.orderPaymentDao().deleteByOrderId(orderId, shopId)
                if (projectedPayments.isNotEmpty()) {
                    database.orderPaymentDao().insertAll(projectedPayments)
                }
                // Recalculation is skipped for void projections, confirmed local mutations, and
                // incoming RETURN, CANCEL or REFUSE statuses.
                if (!voidProjection && !confirmsLocalMutation &&
                    incomingStatus !in setOf(
                        OrderLifecycleStatus.RETURN,
                        OrderLifecycleStatus.CANCEL,
                        OrderLifecycleStatus.REFUSE
                    )
                ) {
                    // Approve statuses are read again after the details were rewritten. Any detail
                    // without an id fails requireNotNull.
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
                // The digest is stored only after every write above. A later snapshot with the
                // same digest is skipped only once this projection has fully completed.
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(backendSnapshotDigestKey(shopId, orderId), snapshotDigest)
                )
                // The acknowledgement must be committed together with the projected facts. The
                // upload queue is woken only after it has been recorded.
                if (confirmsLocalMutation || deskClosureRequested || forceReprojection) {
                    check(database.inTransaction()) { "后台回执必须与原业务事实同事务保存" }
                    ShopDataScope.requireUnchanged(token)
                    database.orderProcessPersistenceDao().recordBackendConfirmation(
                        OrderBackendAcknowledgementEntity(
                            token.shopId,
                            orderId,
                            projectionRevision,
                            System.currentTimeMillis()
                        )
                    )
                    OrderProcessUploadQueue.wakeUp()
                }
                if (captureKdsBaseline) {
                    // The difference is measured against the baseline captured before any write.
                    // The key contains the digest, so the same snapshot always stages under the
                    // same key.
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
                // The fence and the scope are checked again after all writes, before returning
                // normally.
                requireBackendProjectionFenceInCurrentTransaction(authority, recoverySource)
                ShopDataScope.requireUnchanged(token)
                return
            }
        }
    }
}
