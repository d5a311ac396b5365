/*
 * Turns one order's revision into a receipt inside a prepared local mutation. invoke picks a path
 * by variant. Each path builds an OrderMutationCommitResult from the context's command id, the
 * target id and the revision as an Int, and passes it with the shared prepared rows to
 * KdsStateStore.prepareReceipt. It then returns the built rows with an empty JSONArray and Unit.
 * Variant 1 and every variant other than 0 or 1 take identical steps.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Builds the local mutation that stores a commit receipt for [order].
 * [variant] 0 treats a missing revision as 0; the other variants require a revision.
 */
class ReceiptMutationBuilder(
    val repository: LocalTableOrderRepository,
    val context: OrderMutationCommitContext,
    val targetId: Long,
    val order: OrderInfoEntity,
    val variant: Int,
) : Function2<ShopDataScopeToken, PreparedMutationRows, PreparedLocalMutation<Unit>> {

    override fun invoke(shopToken: ShopDataScopeToken, prepared: PreparedMutationRows): PreparedLocalMutation<Unit> {
        return when (variant) {
            0 -> prepareModifyUnsettledReceipt(shopToken, prepared)
            1 -> prepareFinishReceipt(shopToken, prepared)
            else -> prepareRequiredRevisionReceipt(shopToken, prepared)
        }
    }

    private fun prepareModifyUnsettledReceipt(shopToken: ShopDataScopeToken, prepared: PreparedMutationRows): PreparedLocalMutation<Unit> {
        val database = repository.database
        // Example: a null revision gives a receipt with revision 0, and a revision of 7 gives 7.
        val revision = order.revision
        KdsStateStore.prepareReceipt(
            database, prepared, shopToken, context,
            OrderMutationCommitResult(context.commandId, targetId, revision?.toInt() ?: 0)
        )
        // build runs only after prepareReceipt has been given the same prepared rows.
        return PreparedLocalMutation(prepared.build(), JSONArray(), Unit)
    }

    private fun prepareRequiredRevisionReceipt(shopToken: ShopDataScopeToken, prepared: PreparedMutationRows): PreparedLocalMutation<Unit> {
        val database = repository.database
        val orderMutationCommitContext = this.context
        // A null revision throws here, before prepareReceipt is called, so no receipt is prepared.
        val revision = order.revision ?: throw IllegalArgumentException("Required value was null.")
        val orderMutationCommitResult = OrderMutationCommitResult(orderMutationCommitContext.commandId, this.targetId, revision.toInt())
        KdsStateStore.prepareReceipt(database, prepared, shopToken, orderMutationCommitContext, orderMutationCommitResult)
        return PreparedLocalMutation(prepared.build(), JSONArray(), Unit)
    }

    private fun prepareFinishReceipt(shopToken: ShopDataScopeToken, prepared: PreparedMutationRows): PreparedLocalMutation<Unit> {
        val database = repository.database
        val orderMutationCommitContext = this.context
        // This is the same null check as the required-revision path, so a finish receipt never
        // falls back to revision 0.
        val revision = order.revision ?: throw IllegalArgumentException("Required value was null.")
        val orderMutationCommitResult = OrderMutationCommitResult(orderMutationCommitContext.commandId, this.targetId, revision.toInt())
        KdsStateStore.prepareReceipt(database, prepared, shopToken, orderMutationCommitContext, orderMutationCommitResult)
        return PreparedLocalMutation(prepared.build(), JSONArray(), Unit)
    }
}
