package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.jvm.internal.Ref

/**
 * The master's commit step of a PAYMENT_COMMIT command: [OrderPaymentCommitLambda] writes the
 * registered payment (its transaction row, the order's paid summary and status, an automatic
 * settlement where the order allows one) and the command's receipt in one transaction, consuming
 * the payment lease the command's device ([OrderMutationCommitContext.sourceSn]) holds for the
 * input's session, at the generation stored when the command came in. A rejection gives the
 * lease back unless it is retryable or its thrower keeps it (releaseGeneration false). After the
 * commit the batches the payment approved leave the approval queue and the payment and order
 * listeners hear of it.
 */
internal fun LocalTableOrderRepository.commitOrderPayment(
    context: OrderMutationCommitContext,
    input: OrderPaymentCommitInput,
    token: ShopDataScopeToken,
): OrderMutationCommitResult {
    require(context.type == OrderMutationType.PAYMENT_COMMIT)
    requireFormalMutationAuthority(token, context)
    val payment = input.payment
    require(payment.orderId == context.orderId) { "支付提交订单与命令不一致" }
    val generation = `TextLinkScope$$ExternalSyntheticLambda0`.capture(database, token, payment.orderId)
    val shouldDeliver = Ref.BooleanRef().apply { element = true }
    val committedResult = Ref.ObjectRef<OrderMutationCommitResult?>()
    val approvedBatches = Ref.ObjectRef<List<*>>().apply { element = emptyList<Any?>() }
    try {
        OrderPaymentCommitLambda(
            this, token, payment, input, generation, context.sourceSn, context.commandId, context,
            shouldDeliver, committedResult, context.baseOrderRevision, PayStatus.PAID, approvedBatches,
        ).invoke()
    } catch (rejected: OrderMutationRejectedException) {
        if (rejected.releaseGeneration && !rejected.retryable) {
            runCatching { generation.release(context.sourceSn, input) }
                .onFailure { CoreLogger.e(TAG, "支付提交被拒后释放租约失败 orderId=${payment.orderId}", it) }
        }
        throw rejected
    }
    val result = checkNotNull(committedResult.element) { "支付提交未形成结果 orderId=${payment.orderId}" }
    // The work below runs after the commit; a failure in it does not undo the payment.
    approvedBatches.element.orEmpty().filterIsInstance<Long>().forEach { OrderApproveQueueManager.remove(it) }
    ShopDataScope.requireUnchanged(token)
    if (shouldDeliver.element) {
        OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(token.shopId)
    }
    OrderSyncBridge.notifyOrderChanged(database, token, payment.orderId)
    CoreLogger.i(TAG, "支付提交落库 orderId=${payment.orderId} paymentId=${payment.paymentId} revision=${result.orderRevision}")
    return result
}

private const val TAG = "orderSync"
