/*
 * Packs two callbacks into one class. The kind field, fixed by the constructor used, decides how
 * invoke reads the untyped subject, payload and detail fields. Kind 0 checks the incoming scope
 * token and prepares only a commit receipt at the order's existing revision. Kind 1 turns a failed
 * follow-up lookup into a logged error.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Serves two callbacks: [kind] 0 prepares a receipt-only mutation for an unchanged order,
 * [kind] 1 logs a failed follow-up lookup after an order operation failed.
 */
class LocalTableOrderRepositoryExternalSyntheticLambda34 : Function2<Any?, Any?, Any> {
    val kind: Int
    val orderId: Long
    val token: ShopDataScopeToken
    /**
     * Holds the repository for kind 0 or the operation name for kind 1. Payload and detail follow
     * the same split, as the two constructors show.
     */
    val subject: Any?
    val payload: Any?
    val detail: Any?

    constructor(orderId: Long, token: ShopDataScopeToken, operation: String, cause: Throwable, paymentId: Long?) {
        kind = 1
        this.orderId = orderId
        this.token = token
        subject = operation
        payload = cause
        detail = paymentId
    }

    override fun invoke(first: Any?, second: Any?): Any {
        when (kind) {
            0 -> {
                val repository = subject as LocalTableOrderRepository
                val order = payload as OrderInfoEntity
                val context = detail as OrderMutationCommitContext
                val scopeToken = first as ShopDataScopeToken
                val rows = second as PreparedMutationRows
                // The token passed at invoke time must equal the one captured at construction, or
                // an IllegalArgumentException is thrown.
                require(scopeToken == token)
                KdsStateStore.load(repository.database, order, scopeToken)
                val revision = requireNotNull(order.revision)
                KdsStateStore.prepareReceipt(
                    repository.database,
                    rows,
                    scopeToken,
                    context,
                    OrderMutationCommitResult(context.commandId, orderId, revision.toInt()),
                )
                // The change array is empty because no order rows change, only the receipt rows
                // added to rows.
                return PreparedLocalMutation(rows.build(), JSONArray(), Unit)
            }
            else -> {
                val operation = subject as String
                val cause = payload as Throwable
                val paymentId = detail as Long?
                val failure = second as Exception
                val message = "订单操作失败后补查未完成 orderId=" + orderId + " paymentId=" + paymentId +
                    " token=" + token + " operation=" + operation
                val error = IllegalStateException("最新订单终态补查失败", failure)
                // The lookup failure becomes the cause and the original operation error is kept as
                // suppressed, so both stack traces reach the log.
                error.addSuppressed(cause)
                CoreLogger.e("OrderFailureRecovery", message, error)
                return Unit
            }
        }
    }

    constructor(
        token: ShopDataScopeToken,
        repository: LocalTableOrderRepository,
        order: OrderInfoEntity,
        context: OrderMutationCommitContext,
        orderId: Long,
    ) {
        kind = 0
        this.token = token
        subject = repository
        payload = order
        detail = context
        this.orderId = orderId
    }
}
