/*
 * Returns part of a package item and re-settles its order inside a shop-scoped mutation, as a
 * function object over the validated token and the mutation rows. It first checks that the stored
 * package item and the order still match the captured baseline. Only then does it change the
 * adapter's new state: the reduced quantity and refund count, the order amounts from the
 * settlement summary, fee records, desk status, meal status and a return-food process record. The
 * inventory result and the desk adapters are passed to `KdsStateStore.prepare` together with the
 * order adapter. The result is the paid amount left over after the new total due.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.math.BigDecimal

/** Returns part of a package item and re-settles the order within a shop-scoped mutation. */
internal class LocalTableOrderRepositoryLambda29(
    private val token: ShopDataScopeToken,
    private val repository: LocalTableOrderRepository,
    private val entity: OrderInfoEntity,
    private val packageItem: OrderPackageItemEntity,
    private val summary: OrderSettlementSummary,
    private val context: OrderMutationCommitContext,
    private val now: String,
    private val orderId: Long,
    private val quantity: Int,
    private val returnCount: Int,
    private val authority: GoodsInventoryWriteAuthority,
    private val restoreStock: Boolean,
    private val unitPrice: BigDecimal?,
    private val reason: String,
    private val itemId: Long,
    private val amount: BigDecimal,
    private val totalQuantity: Int
) : (ShopDataScopeToken, PreparedMutationRows) -> Any {
    /**
     * Returns a `PreparedLocalMutation` whose result is the `BigDecimal` paid adjustment.
     */
    override fun invoke(
        validatedToken: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<*> {

        // The token passed in must equal the captured one, otherwise `require` throws.
        require(validatedToken == token)
        val adapter = KdsStateStore
            .load(repository.database, entity, validatedToken)
        // The stored package item must still match the one the return was based on.
        check(
            adapter.before.packageItems
                .firstOrNull { candidate -> candidate.id == itemId } == packageItem
        ) { "退菜基线已变化" }
        // This runs after the package-item baseline check, and both must pass before
        // `adapter.next` is touched.
        repository.requirePreparedOrderUnchanged(entity)
        adapter.next = adapter.next.copy(
            packageItems = adapter.next.packageItems.map {
                if (it.id == itemId) {
                    // With `totalQuantity` 5, `quantity` 2 and a null `refundCount`, the item
                    // becomes quantity 3 with `refundCount` 2.
                    packageItem.copy(
                        quantity = totalQuantity - quantity,
                        refundCount = (packageItem.refundCount ?: 0) +
                            quantity,
                        updateTime = now,
                        processOperatorName = context.processOperatorName
                    )
                } else {
                    it
                }
            }
        )
        // Every amount is taken from `summary`, and `payableAmount` is set equal to
        // `totalDueAmount`. `actualPaidAmount` comes from the received amount and the stored
        // change amount, which defaults to zero. The order is also flagged as a refund.
        adapter.next = adapter.next.copy(
            order = entity.copy(
                originalAmount = summary.originalAmount,
                discountedAmount = summary.discountedAmount,
                orderDiscountAmount = summary.orderDiscountAmount,
                serviceFeeAmount = summary.serviceFeeAmount,
                taxAmount = summary.taxAmount,
                additionalFeeAmount =
                    summary.additionalFeeAmount,
                eraseAmount = summary.eraseAmount,
                discountedGoodsAmount =
                    summary.discountedGoodsAmount,
                isRefund = true,
                actualPaidAmount =
                    KdsStateStore.actualPaidAmount(
                        summary.receivedAmount,
                        entity.changeAmount
                            ?: BigDecimal.ZERO
                    ),
                totalDueAmount = summary.totalDueAmount,
                payableAmount = summary.totalDueAmount,
                revision = nextOrderRevision(entity.revision),
                updateTime = now,
                processOperatorName = context.processOperatorName
            )
        )
        // `operatorId` comes from `updateBy` on the order just built, which keeps `entity`'s value
        // because this copy does not change it.
        adapter.fees(
            repository.prepareSettlementFeeRecords(
                orderId = orderId,
                deptId = entity.deptId,
                summary = summary,
                createdAt = now,
                operatorId = adapter.next.order.updateBy
            )
        )
        // `listOfNotNull` turns a null desk adapter into an empty list.
        val deskAdapters = listOfNotNull(
            repository.prepareDeskStatusAfterDishQuantityChanged(
                adapter,
                now,
                validatedToken
            )
        )
        // Only the package item is removed, so `oldItems` is empty. The quantity handed over is
        // `quantity - returnCount`, for example 2 − 0 = 2 units. `restoreStock` decides whether
        // stock is put back.
        val inventoryAdapter = repository.prepareRemovedItemsInventory(
            oldItems = emptyList(),
            oldPackageItems = listOf(
                packageItem.copy(
                    quantity = quantity - returnCount
                )
            ),
            token = validatedToken,
            authority = authority,
            restoreStocks = restoreStock
        )
        // Meal status is refreshed after the item change and before `prepare` reads the adapter.
        adapter.refreshMealStatus(now)
        // The source falls back to "CASHIER" when the order has none. `unitPrice!!` throws
        // `NullPointerException` if no unit price was captured.
        val processType = repository.buildOrderProcess(
            token = validatedToken,
            deskRecordId = entity.deskRecordId,
            type = OrderProcessType.RETURN_FOOD,
            source = entity.orderSource ?: "CASHIER",
            description =
                LocalTableOrderRepository.buildReturnProcessDescription(
                    packageItem.name.orEmpty(),
                    quantity.toLong().toBigDecimal(),
                    unitPrice!!,
                    reason,
                    null
                ),
            createTime = now,
            orderId = orderId,
            packageItemId = itemId,
            quantity = quantity.toLong().toBigDecimal(),
            originalAmount = unitPrice,
            amount = amount,
            dueAmount = summary.totalDueAmount,
            reason = reason,
            context = context,
            order = adapter.next.order
        )
        // The new process record is appended to any records already in the new state.
        adapter.next = adapter.next.copy(
            processes = adapter.next.processes + processType
        )
        val payload = KdsStateStore.prepare(
            repository.database,
            rows,
            validatedToken,
            listOf(adapter),
            deskAdapters,
            localSn = LocalTableOrderRepository.localSn(),
            inventory = inventoryAdapter
        )
        // If payments after refunds total 100 and the new total due is 80, the result is 20.
        val paidAdjustment = LocalTableOrderRepository.sumPaidAfterRefunds(
            adapter.next.payments
        ) - summary.totalDueAmount
        // A null revision is recorded in the receipt as 0.
        KdsStateStore.prepareReceipt(
            repository.database,
            rows,
            validatedToken,
            context,
            OrderMutationCommitResult(
                commandId = context.commandId,
                orderId = orderId,
                orderRevision =
                    adapter.next.order.revision ?: 0
            )
        )
        // The plan is built only after `prepare` and `prepareReceipt` have written into `rows`.
        return PreparedLocalMutation(
            plan = rows.build(),
            events = payload,
            result = paidAdjustment
        )
    }
}
