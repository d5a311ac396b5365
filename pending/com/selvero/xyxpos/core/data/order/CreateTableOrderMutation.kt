/*
 * Validates and stages one create-order-at-a-desk write as a deferred step. The class holds values
 * computed before it runs and applies them only when it is invoked with a scope token and a row
 * collector. Invocation first checks that the token and the inventory write authority still match.
 * When a commit context is present, it also compares the stored order revision and the desk's
 * active record against that context. It then checks stock, prepares inventory deltas, builds
 * process entries, closes stale desk records into rows and passes everything to
 * KdsStateStore.prepare. The shared rows collector is built into the plan last, after every step
 * has had access to it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Implements a function type so it can be passed as a callback. The constructor values are fixed
 * inputs; current database state is read only through the repository, GoodsInventoryManager and
 * KdsStateStore calls.
 */
class CreateTableOrderMutation(
    private val expectedToken: ShopDataScopeToken,
    private val expectedAuthority: GoodsInventoryWriteAuthority,
    private val shopId: Long,
    private val repository: LocalTableOrderRepository,
    private val addedGoods: List<GoodsInfoEntity>,
    private val removedGoods: List<GoodsInfoEntity>,
    private val addedSpecs: List<GoodsSpecEntity>,
    private val removedSpecs: List<GoodsSpecEntity>,
    private val autoOpenTable: Boolean,
    private val openedAt: Long,
    private val operatorName: String?,
    private val operatorCode: String?,
    private val commitContext: OrderMutationCommitContext?,
    private val deskCode: String?,
    private val existingOrder: OrderInfoEntity?,
    private val orderId: Long,
    private val placedOrder: OrderInfoEntity?,
    private val desk: DeskInfoEntity,
    private val deskId: Long,
    private val currentDeskRecord: DeskRecordEntity?,
    private val pendingDeskRecord: DeskRecordEntity?,
    private val fallbackDeskRecord: DeskRecordEntity,
    private val orderDetail: OrderInfoDetailEntity,
    private val dishRecords: ArrayList<OrderDishRecordEntity>,
    private val extraRecords: ArrayList<OrderExtraRecordEntity>,
    private val feeRecords: OrderPreparedFeeRecords,
    private val sequence: Long?,
) : (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> {
    override fun invoke(token: ShopDataScopeToken, rows: PreparedMutationRows): PreparedLocalMutation<*> {
        // Later steps mix the captured token (the stock check) with the passed one (deltas,
        // processes, state), so equality here keeps them interchangeable.
        require(token == expectedToken)
        // If the registry's authority for shopId changed since preparation, the whole mutation
        // fails with this message rather than writing inventory prepared under the old authority.
        require(expectedAuthority == GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)) {
            "PREPARED_ORDER_AUTHORITY_CHANGED"
        }
        // Without a commit context, none of the revision or desk-record checks run.
        commitContext?.let { context ->
            require(context.type == OrderMutationType.CREATE_ORDER) { "订单命令类型与有桌下单入口不一致" }
            require(context.orderId == orderId && context.deskId == deskId) { "订单命令身份与有桌下单参数不一致" }
            val currentOrder = repository.orderInfoDao.getByIdForShop(orderId, shopId)
            // A missing order counts as revision 0, so a new order passes when the base revision
            // is 0. An order at revision 3 with base 2 is rejected.
            val actualRevision = currentOrder?.revision ?: 0
            if (actualRevision != context.baseOrderRevision) {
                throw OrderMutationRejectedException(
                    errorCode = "ORDER_BASE_REVISION_CONFLICT",
                    message = "订单版本已变化 expected=${context.baseOrderRevision} actual=$actualRevision",
                    retryable = false,
                )
            }
            val activeRecord = repository.deskRecordDao.getActiveByDeskId(deskId, shopId)
            // A null active record matches only a null expectedDeskRecordId.
            if (activeRecord?.id != context.expectedDeskRecordId) {
                throw OrderMutationRejectedException(
                    errorCode = "DESK_BASE_REVISION_CONFLICT",
                    message = "桌台活动记录已变化",
                    retryable = false,
                )
            }
            // An orderId of 0 or below counts as unbound. A record bound to order 42 rejects a
            // mutation for order 41.
            val activeOrderId = activeRecord?.orderId?.takeIf { it > 0L }
            if (activeOrderId != null && activeOrderId != orderId) {
                throw OrderMutationRejectedException(
                    errorCode = "DESK_ALREADY_HAS_ORDER",
                    message = "桌台已经绑定其它订单",
                    retryable = false,
                )
            }
        }
        // Runs before anything is staged into rows, so if it throws, this mutation leaves rows
        // unchanged.
        repository.requireInventoryAvailableForOrderChange(
            addedGoods = addedGoods,
            removedGoods = removedGoods,
            addedSpecs = addedSpecs,
            removedSpecs = removedSpecs,
            scopeToken = expectedToken,
        )
        // Built from the same four goods and spec lists that were just checked, so the deltas
        // match the availability check.
        val orderInventoryDeltas = GoodsInventoryManager.prepareDeltas(
            repository.database,
            repository.buildInventoryDeltas(addedGoods, removedGoods, addedSpecs, removedSpecs, token),
            token,
        )
        val processes = mutableListOf<OrderProcessEntity>()
        // The OPEN_TABLE entry is added first, so it always precedes PLACE_ORDER in the list.
        if (autoOpenTable) {
            processes += repository.buildOrderProcess(
                scopeToken = token,
                deskRecordId = openedAt,
                processType = OrderProcessType.OPEN_TABLE,
                operatedByName = operatorName,
                content = "下单时自动开桌",
                operatedByCode = operatorCode,
                mutationCommitContext = commitContext,
                deskCode = deskCode,
            )
        }
        // Adding to an existing order records no placement entry; only a first placement does.
        if (existingOrder == null) {
            processes += repository.buildOrderProcess(
                scopeToken = token,
                deskRecordId = openedAt,
                processType = OrderProcessType.PLACE_ORDER,
                operatedByName = operatorName,
                content = null,
                operatedByCode = operatorCode,
                refOrderId = orderId,
                mutationCommitContext = commitContext,
                order = placedOrder,
                deskCode = deskCode,
            )
        }
        if (autoOpenTable && desk.useStatus == DeskStatusEnum.EMPTY.remoteValue) {
            // An empty desk should not keep active records; close them before it is reopened.
            repository.deskRecordDao.getActiveRecordsByDeskId(deskId, shopId).forEach { record ->
                KdsStateStore.put(
                    rows,
                    record.copy(isActive = false, currentStatus = "EMPTY"),
                    record,
                )
            }
        }
        // The desk is published as DINING, with the unchanged desk passed as its previous state.
        // When pendingDeskRecord is null, fallbackDeskRecord is used.
        val stateWrites = KdsStateStore.prepare(
            database = repository.database,
            rows = rows,
            scopeToken = token,
            order = placedOrder,
            previousOrder = existingOrder,
            deskRecord = currentDeskRecord,
            pendingDeskRecord = pendingDeskRecord ?: fallbackDeskRecord,
            deskInfo = desk.copy(useStatus = DeskStatusEnum.DINING.remoteValue),
            previousDeskInfo = desk,
            orderDetail = orderDetail,
            dishRecords = dishRecords,
            extraRecords = extraRecords,
            allowOrderCreation = true,
            feeRecords = feeRecords,
            inventoryDeltas = orderInventoryDeltas,
            allowInventoryCreation = true,
            orderProcesses = processes,
            localSn = LocalTableOrderRepository.localSn(),
            sequence = sequence,
            deskCode = deskCode,
            sourceAction = "createOrder",
            mutationCommitContext = commitContext,
            previousSnapshot = null,
            forcePublish = false,
        )
        // rows.build() is called last so the plan is built after the record closures and prepare
        // have both had access to rows. deskInfoChanged stays false, and desk changes are reported
        // through changedDeskIds.
        return PreparedLocalMutation(
            plan = rows.build(),
            kdsRequests = stateWrites.requests,
            value = Unit,
            deskInfoChanged = false,
            changedDeskIds = stateWrites.deskPublications,
            inventoryChanged = stateWrites.inventoryChanged,
            confirmedKdsSnapshot = stateWrites.snapshot,
        )
    }
}
