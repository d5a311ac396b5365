/*
 * Publishes the latest QRIS terminal payment result as a StateFlow for observers in the current
 * shop. Each publish checks the shop, order and payment identity, stamps a strictly increasing
 * sequence, and replaces the single held event, so collectors see only the newest one.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 发布 QRIS 支付终态事件。
 */
object QrisPaymentResultBridge {
    /**
     * Changed only inside the synchronized publish. The sequence keeps two otherwise equal events
     * distinct, so the StateFlow still emits the second.
     */
    private var latestSequence: Long = 0L
    private val mutableResultEvent: MutableStateFlow<QrisPaymentResultEvent?> = MutableStateFlow(null)
    val resultEvent: StateFlow<QrisPaymentResultEvent?> = mutableResultEvent.asStateFlow()
    @Synchronized
    fun publish(
        shopId: Long,
        orderId: Long,
        paymentId: Long?,
        transactionId: String?,
        source: QrisSessionSource,
        result: QrisPaymentTerminalResult,
    ) {
        // The event is stamped with the shop in scope at publish time, and that shop must equal
        // the caller's.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(shopId == currentShopId) {
            "QRIS 支付终态店铺不匹配：expected=$currentShopId, actual=$shopId"
        }
        require(orderId > 0) {
            "QRIS 支付终态缺少有效订单编号：orderId=$orderId"
        }
        paymentId?.let { candidatePaymentId ->
            require(candidatePaymentId > 0) {
                "QRIS 支付终态支付单号无效：paymentId=$candidatePaymentId"
            }
        }
        // A blank transaction id counts as absent. At least one identifier must remain, so a null
        // paymentId with a transactionId of "  " throws.
        val normalizedTransactionId = transactionId?.trim()?.takeIf { it.isNotEmpty() }
        require(paymentId != null || normalizedTransactionId != null) {
            "QRIS 支付终态缺少支付单号和交易流水号"
        }
        // Refuses to step past Long.MAX_VALUE rather than overflow to a negative sequence.
        check(latestSequence < Long.MAX_VALUE) { "QRIS 支付终态事件序号已耗尽" }
        latestSequence++
        mutableResultEvent.value =
            QrisPaymentResultEvent(
                sequence = latestSequence,
                shopId = currentShopId,
                orderId = orderId,
                paymentId = paymentId,
                transactionId = normalizedTransactionId,
                source = source,
                result = result,
            )
    }
}
