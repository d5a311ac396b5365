/*
 * Adds dishes to an existing order as a deferred step that is run later with a scope token and a
 * row builder. Every guard comes first: the token, whether the order can take dishes, the command
 * shape, the inventory authority and stock. Only then are inventory deltas, an ADD_FOOD process
 * and the KDS state writes queued into the shared rows. The result is the plan built from those
 * rows.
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
 * Prepared "add dishes to an existing order" step. It validates the order and inventory authority
 * when run, then queues the changed rows into the given plan.
 */
class AddDishOrderMutation(
    private val expectedToken: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val orderId: Long,
    private val shopId: Long,
    private val commitContext: OrderMutationCommitContext?,
    private val expectedAuthority: GoodsInventoryWriteAuthority,
    private val addedGoods: List<GoodsInfoEntity>,
    private val removedGoods: List<GoodsInfoEntity>,
    private val deskRecord: DeskRecordEntity?,
    private val existingOrder: OrderInfoEntity,
    private val operatorName: String?,
    private val operatorCode: String?,
    private val order: OrderInfoEntity,
    private val deskCode: String?,
    private val currentDeskRecord: DeskRecordEntity?,
    private val desk: DeskInfoEntity?,
    private val orderDetail: OrderInfoDetailEntity,
    private val dishRecords: ArrayList<OrderDishRecordEntity>,
    private val extraRecords: ArrayList<OrderExtraRecordEntity>,
    private val feeRecords: OrderPreparedFeeRecords,
    private val sequence: Long?,
    private val deskId: Long?,
) : (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> {
    /**
     * Any failing guard throws before anything is written to rows, so a rejected call leaves the
     * plan builder untouched.
     */
    override fun invoke(token: ShopDataScopeToken, rows: PreparedMutationRows): PreparedLocalMutation<*> {
        // A token other than the one captured at preparation fails here with
        // IllegalArgumentException, before the order is even looked up.
        require(token == expectedToken)
        // The lambda throws directly, so a blocked order surfaces as OrderAddDishBlockedException
        // rather than IllegalStateException.
        check(repository.canAddDishes(orderId, shopId)) {
            throw OrderAddDishBlockedException()
        }
        // With no commit context, the command checks are skipped entirely and the mutation runs on
        // the order and authority checks alone.
        commitContext?.let { context ->
            require(context.type == OrderMutationType.ADD_DISH)
            // deskId may be null, so a command whose deskId is also null passes this comparison.
            require(context.orderId == orderId && context.deskId == deskId)
            // Unlike table-order creation, this checks only the command's shape. It does not check
            // the stored order revision or the desk's active record.
            require(context.commandId.isNotBlank() && context.baseOrderRevision >= 0)
        }
        // This runs after the blocked-order check, so a blocked order reports
        // OrderAddDishBlockedException even if the authority has also changed.
        require(expectedAuthority == GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)) {
            "PREPARED_ORDER_AUTHORITY_CHANGED"
        }
        // Only whole-goods changes are checked and applied here. Spec lists are always empty.
        repository.requireInventoryAvailableForOrderChange(
            addedGoods = addedGoods,
            removedGoods = removedGoods,
            addedSpecs = emptyList(),
            removedSpecs = emptyList(),
            scopeToken = token,
        )
        // The deltas are built from the same goods lists that passed the availability check and
        // are prepared under the same token. They are then handed to KdsStateStore together with
        // allowInventoryCreation set to true.
        val inventoryDeltas = GoodsInventoryManager.prepareDeltas(
            repository.database,
            repository.buildInventoryDeltas(addedGoods, removedGoods, emptyList(), emptyList(), token),
            token,
        )
        // The process is tied to the pending desk record when one exists. Otherwise it uses the
        // desk record id already stored on the existing order.
        val process = repository.buildOrderProcess(
            scopeToken = token,
            deskRecordId = deskRecord?.id ?: existingOrder.deskRecordId,
            processType = OrderProcessType.ADD_FOOD,
            operatedByName = operatorName,
            content = null,
            operatedByCode = operatorCode,
            refOrderId = orderId,
            mutationCommitContext = commitContext,
            order = order,
            deskCode = deskCode,
        )
        // The desk passes as a DINING copy, with the unchanged desk as its previous value.
        // allowOrderCreation is false here, while table-order creation passes true. rows.build()
        // is called only after this returns, so the plan holds every row queued here.
        val stateWrites = KdsStateStore.prepare(
            database = repository.database,
            rows = rows,
            scopeToken = token,
            order = order,
            previousOrder = existingOrder,
            deskRecord = currentDeskRecord,
            pendingDeskRecord = deskRecord,
            deskInfo = desk?.copy(useStatus = DeskStatusEnum.DINING.remoteValue),
            previousDeskInfo = desk,
            orderDetail = orderDetail,
            dishRecords = dishRecords,
            extraRecords = extraRecords,
            allowOrderCreation = false,
            feeRecords = feeRecords,
            inventoryDeltas = inventoryDeltas,
            allowInventoryCreation = true,
            orderProcesses = listOf(process),
            localSn = LocalTableOrderRepository.localSn(),
            sequence = sequence,
            deskCode = deskCode,
            sourceAction = "addDish",
            mutationCommitContext = commitContext,
            previousSnapshot = null,
            forcePublish = false,
        )
        // The prepared KDS snapshot is returned as the value, and confirmedKdsSnapshot is not set.
        return PreparedLocalMutation(
            plan = rows.build(),
            kdsRequests = stateWrites.requests,
            value = stateWrites.snapshot,
            deskInfoChanged = false,
            changedDeskIds = stateWrites.deskPublications,
            inventoryChanged = stateWrites.inventoryChanged,
        )
    }
}
