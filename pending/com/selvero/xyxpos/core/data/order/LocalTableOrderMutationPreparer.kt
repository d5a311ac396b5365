/*
 * Settles one table order as a single staged local mutation. invoke loads the order's current
 * state and stops if the desk record or the prepared order no longer matches what was captured. It
 * then copies the summary's amounts onto the order and, when a desk record is expected, updates
 * that record too. Fee records and a commit receipt go into the same rows before the plan is
 * built.
 */
package com.selvero.xyxpos.core.data.order

import androidx.compose.ui.unit.getDiscountedGoodsAmount

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.math.BigDecimal

/**
 * Prepares a settlement mutation for a table order: verifies the desk record is unchanged,
 * updates desk record and order amounts, and stages fee records and the commit receipt.
 */
internal class LocalTableOrderMutationPreparer(
    private val repository: LocalTableOrderRepository,
    private val order: OrderInfoEntity,
    private val expectedDeskRecord: DeskRecordEntity?,
    private val orderType: OrderType,
    private val context: OrderMutationCommitContext,
    private val operatorName: String?,
    private val summary: OrderSettlementSummary,
    private val commitVersion: Long
) : (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<*> {
    override fun invoke(
        scopeToken: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<*> {
        val normalizedOrderType = orderType.apiValue
        val totalAmount = summary.totalDueAmount
        val update = KdsStateStore.load(
            database = repository.database,
            order = order,
            scopeToken = scopeToken
        )
        val currentDeskRecord = update.before.deskRecord
        // The loaded desk record is compared with equals. A null expectation passes only when
        // nothing is loaded, and any mismatch throws IllegalStateException before anything is
        // staged.
        check(currentDeskRecord == expectedDeskRecord) { "就餐方式对应开桌记录已变化" }
        repository.requirePreparedOrderUnchanged(order)
        // The new desk record is copied from the expected record, which the check has just shown
        // equals the loaded one, and only when one was expected.
        expectedDeskRecord?.let { deskRecord ->
            val normalizedCreateBy = operatorName
            update.next = update.next.copy(
                deskRecord = deskRecord.copy(
                    takenWay = normalizedOrderType,
                    processOperatorName = context.processOperatorName,
                    updateBy = normalizedCreateBy
                )
            )
        }
        // This is read after the desk record copy, so the order copy below keeps that change.
        val next = update.next
        val totalPaymentAmount = summary.originalAmount
        // Any order type other than TAKE_OUT is stored as DINE_IN.
        val orderTakenType = if (orderType == OrderType.TAKE_OUT) "TAKE_OUT" else "DINE_IN"
        val discountedGoodsAmount = summary.getDiscountedGoodsAmount()
        val totalDiscountAmount = summary.orderDiscountAmount
        val receivedAmount = summary.receivedAmount
        // An order with no change amount is treated as having zero change.
        val actualPaidAmount = KdsStateStore.actualPaidAmount(receivedAmount, order.changeAmount ?: BigDecimal.ZERO)
        val wipeZeroAmount = summary.eraseAmount
        val serviceFeeAmount = summary.serviceFeeAmount
        val additionalFeeAmount = summary.additionalFeeAmount
        val taxAmount = summary.taxAmount
        val discountedAmount = summary.discountedAmount
        val normalizedCreateBy = operatorName
        // The copy starts from the captured order, not the loaded state. totalCollectAmount and
        // totalServiceAmount both take totalDueAmount, and the revision is advanced by
        // nextOrderRevision.
        update.next = next.copy(
            order = order.copy(
                takenWay = normalizedOrderType,
                orderTakenType = orderTakenType,
                totalPaymentAmount = totalPaymentAmount,
                discountedGoodsAmount = discountedGoodsAmount,
                totalCollectAmount = totalAmount,
                wipeZeroAmount = wipeZeroAmount,
                actualPaidAmount = actualPaidAmount,
                totalDiscountAmount = totalDiscountAmount,
                serviceFeeAmount = serviceFeeAmount,
                totalServiceAmount = totalAmount,
                revision = nextOrderRevision(order.revision),
                processOperatorName = context.processOperatorName,
                updateBy = normalizedCreateBy,
                additionalFeeAmount = additionalFeeAmount,
                taxAmount = taxAmount,
                discountedAmount = discountedAmount,
                valid = true
            )
        )
        // Fee rows carry the same commitVersion as the receipt and take the updateBy value just
        // written on the order.
        update.fees(
            repository.prepareSettlementFeeRecords(
                commitVersion = commitVersion,
                deptId = order.deptId,
                summary = summary,
                operatorName = normalizedCreateBy,
                updateBy = update.next.order.updateBy
            )
        )
        val normalizedItems = KdsStateStore.prepare(
            database = repository.database,
            rows = rows,
            scopeToken = scopeToken,
            updates = listOf(update)
        )
        // The receipt holds the command id, commitVersion and the new revision converted with
        // toInt. requireNotNull throws if that revision is null.
        KdsStateStore.prepareReceipt(
            database = repository.database,
            rows = rows,
            scopeToken = scopeToken,
            context = context,
            result = OrderMutationCommitResult(
                commandId = context.commandId,
                commitVersion = commitVersion,
                currentRevision = requireNotNull(update.next.order.revision).toInt()
            )
        )
        // rows is built only after the order, desk, fee and receipt rows have all been staged into
        // it.
        return PreparedLocalMutation(
            plan = rows.build(),
            changedOrderIds = normalizedItems,
            result = Unit
        )
    }
}
