/*
 * Prepares the writes for returning part or all of one dish on a table order, as a two-argument
 * function that takes a shop scope token and a `PreparedMutationRows` builder. It first checks
 * that the stored item still equals `targetItem` and that the order is unchanged. It then rewrites
 * the item quantity and refund count, moves the order to its next revision and records the given
 * settlement totals. Next it prepares fee records, the desk status, the inventory to restore and a
 * return-food process entry. All of this goes into one `KdsStateStore.prepare` call plus a
 * receipt, and the built rows come back with the change still owed.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import kotlin.jvm.functions.Function2

class LocalTableOrderRepositoryLambda21(
    val expectedToken: ShopDataScopeToken,
    val repository: LocalTableOrderRepository,
    val currentOrder: OrderInfoEntity,
    val targetItem: OrderGoodsItemEntity,
    val settlement: OrderSettlementSummary,
    val commitContext: OrderMutationCommitContext,
    val updateTime: String,
    val orderId: Long,
    val remainingCount: Int,
    val returnQuantity: BigDecimal,
    val previousCount: Int,
    val writeAuthority: GoodsInventoryWriteAuthority,
    val restoreStock: Boolean,
    val refundAmount: BigDecimal,
    val returnReason: String,
    val itemId: Long,
    val unitPrice: BigDecimal,
    val remainingQuantity: BigDecimal
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val weighted = targetItem.weightDishes == true
        val payable = settlement.totalDueAmount
        val scope = p1 as ShopDataScopeToken
        val rows = p2 as PreparedMutationRows
        // The scope handed in at run time must equal the token captured at construction, otherwise
        // `require` throws before anything is loaded.
        require(scope == expectedToken)
        val currentSnapshot = KdsStateStore.load(repository.database, currentOrder, scope)
        val baseline = currentSnapshot.before.items.firstOrNull { item -> item.id == itemId }
        // A missing item gives a null baseline, which also fails this check, so a dish changed or
        // deleted since the caller read it aborts the return.
        check(baseline == targetItem) { "退菜基线已变化" }
        repository.requirePreparedOrderUnchanged(currentOrder)
        // Only the matching item is replaced; `refundCount` accumulates, so a prior refund of 1
        // plus a return of 2 becomes 3.
        val updatedPayload = currentSnapshot.next.copy(
            items = currentSnapshot.next.items.map { item ->
                if (item.id != itemId) item else targetItem.copy(
                    num = remainingQuantity,
                    refundCount = (targetItem.refundCount ?: BigDecimal.ZERO).add(returnQuantity),
                    updateBy = commitContext.processOperatorName,
                    updateTime = updateTime
                )
            }
        )
        currentSnapshot.next = updatedPayload
        val visibleOrder = currentOrder.copy(
            revision = nextOrderRevision(currentOrder.revision),
            updateBy = commitContext.processOperatorName,
            updateTime = updateTime,
            totalAmount = payable,
            discountPrice = payable,
            servicePrice = settlement.serviceFeeAmount,
            primePrice = settlement.originalAmount,
            discountTotalPrice = DpKt.getDiscountedGoodsAmount(settlement),
            paidAmount = KdsStateStore.actualPaidAmount(settlement.receivedAmount, currentOrder.changeAmount ?: BigDecimal.ZERO),
            cutPrice = settlement.eraseAmount,
            cutPricePlan = settlement.orderDiscountAmount,
            additionalFeeAmount = settlement.additionalFeeAmount,
            taxFeeAmount = settlement.taxAmount,
            discountedAmount = settlement.discountedAmount,
            fetchStatus = true,
            synced = false
        )
        // This runs after the item update so the copy keeps the new items; `updateBy` set here is
        // what the fee records below read.
        currentSnapshot.next = currentSnapshot.next.copy(order = visibleOrder)
        val visibleFees = repository.prepareSettlementFeeRecords(orderId, currentOrder.deptId, settlement, updateTime, currentSnapshot.next.order.updateBy)
        currentSnapshot.fees(visibleFees)
        // `listOfNotNull` turns a null desk-status result into an empty list.
        val mealChanges = listOfNotNull(repository.prepareDeskStatusAfterDishQuantityChanged(currentSnapshot, updateTime, scope))
        // Weighed items give back the returned weight only once nothing of them remains.
        val stockDelta = if (weighted) {
            if (remainingCount == 0) returnQuantity else BigDecimal.ZERO
        } else BigDecimal.valueOf((previousCount - remainingCount).toLong())
        // The item is passed with `num` set to the delta, so inventory sees only the returned
        // amount, never the original quantity.
        val inventoryImpacts = repository.prepareRemovedItemsInventory(listOf(targetItem.copy(num = stockDelta)), emptyList(), scope, writeAuthority, restoreStock)
        currentSnapshot.refreshMealStatus(updateTime)
        // The unit name is passed only for weighed items and is null for counted ones.
        val description = LocalTableOrderRepository.buildReturnProcessDescription(targetItem.name.orEmpty(), returnQuantity, refundAmount, returnReason, targetItem.unitName.takeIf { weighted })
        val process = repository.buildOrderProcess(
            scope,
            currentOrder.deskRecordId,
            OrderProcessType.RETURN_FOOD,
            currentOrder.orderSource ?: "CASHIER",
            description,
            updateTime,
            orderId,
            returnGoodsId = targetItem.goodsId,
            returnItemId = itemId,
            refundNumber = returnQuantity,
            refundAmount = refundAmount,
            unitPrice = unitPrice,
            totalAmount = payable,
            reason = returnReason,
            context = commitContext,
            order = currentSnapshot.next.order
        )
        // The process entry is appended after the fees and desk state, and it embeds the order as
        // it stands at that point.
        currentSnapshot.next = currentSnapshot.next.copy(processes = currentSnapshot.next.processes + process)
        val kdsOut = KdsStateStore.prepare(repository.database, rows, scope, listOf(currentSnapshot), mealChanges, localSn = LocalTableOrderRepository.localSn(), inventoryRecords = inventoryImpacts)
        // A null revision is recorded in the receipt as 0.
        KdsStateStore.prepareReceipt(repository.database, rows, scope, commitContext, OrderMutationCommitResult(commitContext.commandId, orderId, currentSnapshot.next.order.revision ?: 0))
        // The change is the paid sum after refunds minus the new payable, so payments of 100
        // against a payable of 80 give 20.
        val change = LocalTableOrderRepository.sumPaidAfterRefunds(currentSnapshot.next.payments).subtract(payable)
        val legacyOut = PreparedLocalMutation(rows.build(), kdsOut, change)
        return legacyOut
    }
}
