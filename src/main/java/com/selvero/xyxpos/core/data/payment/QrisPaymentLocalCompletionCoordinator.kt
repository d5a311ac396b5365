/*
 * Holds one shared completion mutex and answers whether the local ledger already records a
 * reversed payment with a given id under the given shop and order. A pay status that PayStatus
 * cannot map never counts as reversed.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.sync.Mutex

/**
 * QRIS 终态进入本地账本前的校验与冲正检查。
 */
internal object QrisPaymentLocalCompletionCoordinator {
    /**
     * One process-wide mutex. It lives on this singleton, so every caller that locks it contends
     * on the same lock.
     */
    val completionGate: Mutex = Mutex()

    /**
     * 检查本地是否已记录同一店铺、订单下该 paymentId 的冲正支付。
     */
    internal fun hasRecordedReversal(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
    ): Boolean =
        CoreDatabaseManager.getDatabase()
            .orderPaymentDao()
            .getByOrderId(orderId, shopId)
            .any { payment ->
                payment.deptId == shopId &&
                    payment.orderId == orderId &&
                    PayStatus.fromValue(payment.payStatus)?.isReversed() == true &&
                    payment.id == paymentId
            }
}
