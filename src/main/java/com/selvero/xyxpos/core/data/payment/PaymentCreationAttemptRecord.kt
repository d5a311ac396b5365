/*
 * Records a local payment-creation intent together with its operation key, its optional remote
 * result and its risk-hold state, and fails to construct when these disagree. The init block
 * matches the intent to the operation by shop, order, revision and amount. It ties the remote
 * result's ID to the intent's remotePaymentId, and it allows remote results, released holds and
 * clearances only in the states listed.
 */
package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建意图与远端结果的账本记录。
 */
data class PaymentCreationAttemptRecord(
    /** 本地支付创建操作键。 */
    val operation: PaymentCreationOperation,
    /** 与操作键对应的支付创建意图。 */
    val intent: PaymentCreationIntent,
    /** 远端返回的支付结果。 */
    val remotePayment: RemotePaymentResult?,
    /** 风险锁的释放状态。 */
    val riskHoldStatus: PaymentCreationRiskHoldStatus,
    /** 风险锁释放时的解除凭据。 */
    val riskHoldClearance: PaymentCreationRiskHoldClearance?,
    /** 支付意图是否已删除。 */
    val isDeleted: Boolean,
    /** 删除发生时的时间戳。 */
    val deletedAt: Long
) {
    init {
        val state = intent.state
        require(intent.shopId == operation.shopId) { "支付创建记录店铺不匹配" }
        require(intent.orderId == operation.orderId) { "支付创建记录订单不匹配" }
        require(intent.orderRevision == operation.orderRevision) { "支付创建记录订单修订不匹配" }
        // compareTo ignores scale, so 10.0 and 10.00 count as the same amount.
        require(intent.amount.compareTo(operation.amount) == 0) { "支付创建记录金额不匹配" }
        // A null remotePayment means the intent's remotePaymentId must also be null, so an intent
        // that carries a remote ID requires a stored result.
        require(remotePayment?.id == intent.remotePaymentId) { "支付创建记录远端支付 ID 不一致" }

        if (remotePayment != null) {
            require(
                state in setOf(
                    PaymentCreationIntentState.REMOTE_BOUND,
                    PaymentCreationIntentState.SUCCEEDED,
                    PaymentCreationIntentState.EXPIRED,
                    PaymentCreationIntentState.CANCELED
                )
            ) { "尚未绑定远端支付时不能保存远端结果" }
        }

        if (riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED) {
            require(state in setOf(
                PaymentCreationIntentState.SUCCEEDED,
                PaymentCreationIntentState.EXPIRED,
                PaymentCreationIntentState.CANCELED
            )) { "非终态支付创建意图不能标记风险锁已解除" }
        }

        // A clearance must name this attempt through clientRequestId.
        riskHoldClearance?.let { clearance ->
            require(clearance.clientRequestId == intent.attemptId) { "支付风险锁解除凭据 requestId 不匹配" }
            require(state in setOf(
                PaymentCreationIntentState.SUCCEEDED,
                PaymentCreationIntentState.EXPIRED,
                PaymentCreationIntentState.CANCELED
            )) { "支付风险锁解除凭据只能绑定终态意图" }
        }
    }
}
