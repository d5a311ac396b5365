/*
 * Brings one order's local projection up to date inside a single Room transaction and hands the
 * outcome back through the refs it was given. invoke rereads the order, desk record, current
 * dine-in record id, stored projection digest and goods list. It then builds a materialization
 * plan from them and asks the manager to resolve which projection steps to take, along with
 * several repair checks. Finally it runs those steps. The payment, desk and inventory repaired
 * refs go to both resolveProjectionAction and runProjectionAction, so both calls read and write
 * the same flags. resolveProjectionAction must finish first, because its prepared result supplies
 * every apply and repair switch that runProjectionAction uses.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.media.CoreAdHttpDataSource
import kotlin.jvm.internal.Ref

/**
 * Rereads the local order, desk and digest state, then resolves and runs the projection in one
 * Room transaction. Results go back to the caller through the refs.
 */
private class OrderApproveQueueTransactionAction(
    private val decisionCode: Int,
    private val orderId: Long,
    private val shopId: Long,
    private val payments: JSONArray?,
    private val goodsItems: JSONArray?,
    private val extraJson: JSONObject?,
    private val database: CoreRoomDatabase,
    private val deskRecord: DeskRecordEntity?,
    private val writeAuthority: GoodsInventoryWriteAuthority,
    private val recoverySource: BackendOrderRecoverySource?,
    private val manager: OrderApproveQueueManager,
    private val flowConfig: OrderFlowConfigEntity,
    private val kdsProcess: OrderGoodsKdsProcess,
    private val orderInfo: OrderInfoEntity,
    private val lifecycleStatus: OrderLifecycleStatus,
    private val orderType: OrderType?,
    private val token: ShopDataScopeToken,
    private val httpDataSource: CoreAdHttpDataSource,
    private val recordId: Long?,
    private val pushedDigest: String,
    private val paymentAuditFacts: List<BackendPaymentAuditFact>,
    private val goodsList: MutableList<GoodsdetailUIBean>?,
    private val closingLifecycles: Set<OrderLifecycleStatus?>,
    private val paymentRepairedRef: Ref.BooleanRef,
    private val deskRepairedRef: Ref.BooleanRef,
    private val inventoryRepairedRef: Ref.BooleanRef,
    private val decisionRef: Ref.ObjectRef<BackendSameRevisionDecision?>,
    private val orderRef: Ref.ObjectRef<OrderInfoEntity?>,
    private val goodsRef: Ref.ObjectRef<MutableList<GoodsItemEntity>?>,
    private val includeDeleted: Boolean,
    private val requiresInventoryProjection: Boolean,
    private val forceApply: Boolean,
    private val inventoryRecovery: Boolean,
    private val notifyPending: Boolean,
    private val restoreOnly: Boolean,
    private val skipProjection: Boolean,
    private val notifyOnly: Boolean
) : () -> Unit {
    // Each call reads and writes the database again, so one instance can be invoked more than
    // once. Several constructor values are only passed through to the manager calls. When
    // requiresInventoryProjection is false, the && stops before the inventoryDeductionNeedsRepair
    // query, and that flag is false.
    override fun invoke() {
        // Reads, the resolved action and its writes share one transaction, so the action is built
        // from the rows it then changes.
        database.runInTransaction(Runnable {
            // State is read again here instead of reusing earlier values, so changes made since
            // the snapshot decision are seen.
            val latestOrder = if (includeDeleted) {
                // With includeDeleted true, the order comes from the lookup that also returns
                // deleted rows. The same flag picks the desk query and is passed to the desk,
                // record-id and order-goods repair checks, so those checks and these reads follow
                // one rule.
                database.orderInfoDao().getIncludingDeleted(orderId, shopId)
            } else {
                // The other order lookup uses the same orderId and shopId pair, so latestOrder is
                // null whenever neither query finds a row. The plan and resolveProjectionAction
                // both take that null into account.
                database.orderInfoDao().getByIdForShop(orderId, shopId)
            }
            // The table id given to the plan comes from this desk row first and falls back to the
            // order's own tableId. For example, a desk with tableId 5 wins over an order with
            // tableId 9, and a null desk leads to 9.
            val latestDesk = if (includeDeleted) {
                // The desk row is fetched with orderId as its key, the same key used for the
                // order, so the two reads refer to one order.
                database.deskRecordDao().getIncludingDeleted(orderId, shopId)
            } else {
                // Without includeDeleted, the desk read goes through the same shop-scoped lookup
                // as the order.
                database.deskRecordDao().getByIdForShop(orderId, shopId)
            }
            // This query ignores includeDeleted and gives null when no current dine-in record
            // matches. For ON_TABLE, a found id of 7 beats a recordId of 42, and with no found id
            // the plan gets 42. The same value also goes to resolveProjectionAction as
            // currentServerRecordId.
            val latestServerRecordId = database.deskRecordDao()
                .getCurrentDineInByOrderNo(orderNo = orderId, shopId = shopId)?.id
            // The key is built from shopId and orderId. The stored value, or null when no row
            // exists, is compared against pushedDigest inside resolveProjectionAction.
            val latestProjectionDigest =
                database.coreKeyValueDao().getByKey(OrderApproveQueueManager.backendProjectionDigestKey(shopId, orderId))?.value
            // The goods list is built from the database together with the payments and goodsItems
            // arrays, and it can be null. That one list feeds the plan, the goods snapshot repair
            // and runProjectionAction, so all three work from the same goods.
            val latestGoodsList = manager.buildGoodsList(database, orderId, payments, goodsItems)
            // Only ON_TABLE orders reuse a record id, and the current dine-in record found now
            // takes precedence over recordId. Every other decision code passes null.
            val latestMaterializationPlan = OrderApproveQueueManager.buildMaterializationPlan(
                orderId = orderId,
                existingRecordId = if (decisionCode == OrderStatusConst.ON_TABLE) latestServerRecordId ?: recordId else null,
                latestOrderType = latestOrder?.orderType,
                latestTableId = latestDesk?.tableId ?: latestOrder?.tableId,
                orderInfo = orderInfo,
                deskRecord = deskRecord,
                orderType = orderType,
                goodsList = latestGoodsList,
                getTableDetail = { tableId, currentShopId -> database.tableDao().getByDetailId(tableId, currentShopId) }
            )
            // Every repair flag is worked out from latestOrder, the order read in this
            // transaction.
            val prepared = manager.resolveProjectionAction(
                orderId = orderId,
                shopId = shopId,
                decisionCode = decisionCode,
                extraJson = extraJson,
                orderStatus = orderInfo.orderStatus,
                lifecycleStatus = lifecycleStatus,
                order = latestOrder,
                desk = latestDesk,
                currentServerRecordId = latestServerRecordId,
                paymentProjectionNeedsRepair = OrderApproveQueueManager.paymentProjectionNeedsRepair(
                    database = database,
                    orderId = orderId,
                    shopId = shopId,
                    local = latestOrder
                ),
                deskProjectionNeedsRepair = OrderApproveQueueManager.deskProjectionNeedsRepair(
                    includeDeleted = includeDeleted,
                    database = database,
                    shopId = shopId,
                    order = latestOrder
                ),
                recordOrderIdNeedsRepair = OrderApproveQueueManager.recordOrderIdNeedsRepair(
                    includeDeleted = includeDeleted,
                    database = database,
                    shopId = shopId,
                    order = latestOrder
                ),
                requiresInventoryProjection = requiresInventoryProjection,
                orderGoodsNeedsRepair = OrderApproveQueueManager.orderGoodsNeedsRepair(
                    includeDeleted = includeDeleted,
                    database = database,
                    shopId = shopId,
                    orderId = orderId,
                    requiresInventoryProjection = requiresInventoryProjection
                ),
                inventoryDeductionNeedsRepair = requiresInventoryProjection && OrderApproveQueueManager.inventoryDeductionNeedsRepair(
                    database = database,
                    orderId = orderId,
                    shopId = shopId,
                    order = latestOrder,
                    lifecycleStatus = lifecycleStatus,
                    closingLifecycles = closingLifecycles
                ),
                desiredMaterializationPlan = latestMaterializationPlan,
                storedProjectionDigest = latestProjectionDigest,
                pushedDigest = pushedDigest,
                paymentRepairedRef = paymentRepairedRef,
                deskRepairedRef = deskRepairedRef,
                inventoryRepairedRef = inventoryRepairedRef
            )
            // These refs carry the outcome out of the transaction for the caller to read
            // afterward.
            decisionRef.element = prepared.decision
            // prepared.action is also passed to runProjectionAction as previousOrder, so the
            // caller sees the same order the projection started from. The refs are plain in-memory
            // objects. If runProjectionAction throws, Room rolls back the writes, but values
            // already assigned to the refs stay in place.
            orderRef.element = prepared.action
            // goodsRef stays null when no goods list could be built.
            goodsRef.element = latestGoodsList?.let { goodsList ->
                manager.repairExecutionGoodsSnapshotFromOrderGoods(database, orderId, shopId, orderId, goodsList)
            }
            // The prepared flags decide which projection steps run. The repaired refs, shared with
            // resolveProjectionAction, let those steps record what they fixed.
            manager.runProjectionAction(
                previousOrder = prepared.action,
                shopId = shopId,
                orderId = orderId,
                orderInfo = orderInfo,
                deskRecord = deskRecord,
                pushedDigest = pushedDigest,
                orderType = orderType,
                goodsList = latestGoodsList,
                orderTypeNeedsRepair = prepared.orderTypeNeedsRepair,
                paymentRepairedRef = paymentRepairedRef,
                deskRepairedRef = deskRepairedRef,
                inventoryRepairedRef = inventoryRepairedRef,
                applyOrderInfo = prepared.applyOrderInfo,
                clearDeleteMarkers = prepared.clearDeleteMarkers,
                applyPaymentRows = prepared.applyPaymentRows,
                applyOrderType = prepared.applyOrderType,
                promoteDeskDraft = prepared.promoteDeskDraft,
                replaceOrderGoodsFromExecutionGoods = prepared.replaceOrderGoodsFromExecutionGoods,
                materializeResidentKds = prepared.materializeResidentKds,
                repairInventoryDeduction = prepared.repairInventoryDeduction,
                mirrorOrderInfoToChoson = prepared.mirrorOrderInfoToChoson,
                broadcastOrderLifecycle = prepared.broadcastOrderLifecycle,
                forceApply = forceApply,
                inventoryRecovery = inventoryRecovery,
                notifyPending = notifyPending,
                restoreOnly = restoreOnly,
                skipProjection = skipProjection,
                notifyOnly = notifyOnly,
                writeAuthority = writeAuthority,
                recoverySource = recoverySource
            )
        })
    }
}
