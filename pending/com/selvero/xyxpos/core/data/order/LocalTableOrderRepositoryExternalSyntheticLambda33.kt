/*
 * Builds the prepared mutation that settles a table order. It loads the order's current KDS state
 * bundle under the scope token and checks that neither the desk record nor the order changed since
 * the caller captured them. It then writes the settlement amounts and the guest count into the
 * next state. Fee records, row changes and a commit receipt carrying the new revision are prepared
 * from that next state, in that order, so each step sees the edits made before it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

class LocalTableOrderRepositoryExternalSyntheticLambda33(
    val repository: LocalTableOrderRepository,
    val order: OrderInfoEntity,
    val deskRecord: DeskRecordEntity?,
    val guestCount: Int,
    val context: OrderMutationCommitContext,
    val updateTime: String,
    val summary: OrderSettlementSummary,
    val orderId: Long,
) : Function2<ShopDataScopeToken, PreparedMutationRows, PreparedLocalMutation<*>> {

    override fun invoke(token: ShopDataScopeToken, rows: PreparedMutationRows): PreparedLocalMutation<*> {
        val totalDueAmount = summary.totalDueAmount
        val update = KdsStateStore.load(repository.database, order, token)
        // The check uses equality with the captured desk record, so a null capture only passes
        // when the loaded bundle also has no desk record.
        if (update.before.deskRecord != deskRecord) {
            throw IllegalStateException("就餐人数对应开桌记录已变化")
        }
        repository.requirePreparedOrderUnchanged(order)
        if (deskRecord != null) {
            // The guest count never drops below one
            update.next = update.next.copy(
                deskRecord = deskRecord.copy(
                    guestCount = if (guestCount < 1) 1 else guestCount,
                    updateBy = context.processOperatorName,
                    updateTime = updateTime,
                ),
            )
        }
        // A null change amount counts as zero when the paid amount is worked out.
        val changeAmount = order.changeAmount ?: BigDecimal.ZERO
        // This copies update.next rather than the loaded bundle, so the guest-count change above
        // is kept. Payable and total due get the same value.
        val bundle = update.next.copy(
            order = order.copy(
                originalAmount = summary.originalAmount,
                discountedGoodsAmount = DpKt.getDiscountedGoodsAmount(summary),
                totalDueAmount = totalDueAmount,
                eraseAmount = summary.eraseAmount,
                actualPaidAmount = KdsStateStore.actualPaidAmount(summary.receivedAmount, changeAmount),
                orderDiscountAmount = summary.orderDiscountAmount,
                serviceFeeAmount = summary.serviceFeeAmount,
                payableAmount = totalDueAmount,
                revision = nextOrderRevision(order.revision),
                updateBy = context.processOperatorName,
                updateTime = updateTime,
                additionalFeeAmount = summary.additionalFeeAmount,
                taxAmount = summary.taxAmount,
                discountedAmount = summary.discountedAmount,
                settled = true,
                reported = false,
            ),
        )
        update.next = bundle
        update.fees(repository.prepareSettlementFeeRecords(orderId, order.deptId, summary, updateTime, bundle.order.updateBy))
        // This runs only after next and the fees are set, so the returned changes include them.
        val changes = KdsStateStore.prepare(repository.database, rows, token, listOf(update))
        // The receipt records the revision written into the settled order, not the revision of the
        // order the caller passed in.
        val revision = requireNotNull(update.next.order.revision)
        KdsStateStore.prepareReceipt(
            repository.database,
            rows,
            token,
            context,
            OrderMutationCommitResult(context.commandId, orderId, revision.toInt()),
        )
        return PreparedLocalMutation(rows.build(), changes, Unit)
    }
}
