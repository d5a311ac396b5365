package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject

/**
 * Journal helpers of confirmed local mutations that callers reach as `EdgeToEdgeBase`.
 */
object EdgeToEdgeBase {
    /**
     * True once the backend has taken part of the plan: at least one request confirmed, or the
     * backend accepted it while the local commit is still pending.
     */
    @JvmStatic
    fun hasConfirmedMutationCompletion(envelope: JSONObject): Boolean =
        envelope.getIntValue("completed") > 0 || envelope.getBooleanValue("remoteAcceptedLocalPending")

    /** The payment's financial facts, as the snapshot guard compares them. */
    @JvmStatic
    internal fun toSyncFact(payment: OrderPaymentEntity): OrderPaymentSyncFact = OrderPaymentSyncFact(
        id = payment.id,
        orderId = payment.orderId,
        shopId = payment.deptId,
        amount = payment.totalAmount,
        status = payment.payStatus,
        targetId = payment.targetId,
        payNo = payment.payNo,
        payType = payment.payType,
        channelType = payment.channelType,
        payTime = payment.payTime,
        source = payment.source,
        createBy = payment.createBy,
        updateBy = payment.updateBy,
        paySource = payment.paySource,
        vipMemId = payment.vipMemId,
        feeRate = payment.feeRate,
        feeAmount = payment.feeAmount,
        routingType = payment.routingType,
    )

    /** The payment transaction's facts, as the snapshot guard compares them. */
    @JvmStatic
    fun toSyncFact(transaction: OrderPaymentTransactionEntity): OrderPaymentTransactionSyncFact =
        OrderPaymentTransactionSyncFact(
            id = transaction.id,
            paymentId = transaction.paymentId,
            shopId = transaction.deptId,
            totalFee = transaction.totalFee,
            status = transaction.transactionState,
            transactionId = transaction.transactionId,
            channel = transaction.channel,
            actualFee = transaction.actualFee,
            payStatus = transaction.payStatus,
            subMchId = transaction.subMchId,
            createTime = transaction.createTime,
        )
}
