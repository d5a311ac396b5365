package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.HandlerCompat
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationCommitContext
import com.selvero.xyxpos.core.data.order.commitOrderMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderMutationEnvelope

/**
 * The master's steps of an order mutation command that a replica sent over the LAN
 * (OrderMutationCommandTask), by kind:
 * - 24 (database, token, token, commit context): the receipt of the command, when the master
 *   already committed it for the same source, so a repeated command is answered from it; null
 *   when there is none. A receipt for another request under the same command id is refused.
 * - 25 (database, envelope, commit context, token): commits the envelope's request with the
 *   commit step of its type, the same one the order-mutation engine runs for this device's own
 *   commands; a type no commit step of this schema serves is rejected.
 */
internal class LanSyncTransportTask(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val classId: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (classId) {
        24 -> {
            val database = first as CoreRoomDatabase
            val token = second as ShopDataScopeToken
            val context = fourth as OrderMutationCommitContext
            ShopDataScope.requireUnchanged(third as ShopDataScopeToken)
            val receipt = HandlerCompat.loadByOrderIds(database, token.shopId, setOf(context.orderId))[context.orderId]
                .orEmpty()
                .firstOrNull { it.sourceSn == context.sourceSn && it.result.commandId == context.commandId }
            if (receipt != null) {
                require(receipt.requestFingerprint == context.requestFingerprint && receipt.type == context.type) {
                    "订单命令编号已用于其他请求 commandId=${context.commandId}"
                }
            }
            receipt?.result
        }
        25 -> {
            val database = first as CoreRoomDatabase
            val envelope = second as OrderMutationEnvelope
            val context = third as OrderMutationCommitContext
            val token = fourth as ShopDataScopeToken
            LocalTableOrderRepository({ database }, context.validateExecution)
                .commitOrderMutation(context, envelope.request, token)
        }
        else -> throw IllegalArgumentException("LanSyncTransportTask kind $classId")
    }
}
