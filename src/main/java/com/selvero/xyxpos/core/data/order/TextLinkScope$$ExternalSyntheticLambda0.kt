package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentRiskHoldClearReceipt
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseRegistry
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionLeaseState
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseReceipt
import com.selvero.xyxpos.sync.payment.nextPaymentSessionStateVersion

/**
 * The payment-lease generation a PAYMENT_COMMIT runs under (OrderPaymentCommitLambda's
 * `generation`; the fields are chosen, no file tells them): the version of the order's stored
 * payment-session lease state when the order authority took the command. The commit consumes it
 * in its own transaction; a rejected commit gives the lease back (see [release]).
 */
internal class `TextLinkScope$$ExternalSyntheticLambda0`(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val orderId: Long,
    private val version: Long?,
) {
    /**
     * Ends the lease the commit ran under, inside the current transaction: while the stored state is
     * still this generation and [authorityKey] (the holder's SN) holds it for the commit's session,
     * request and risk binding, the lease leaves a release receipt, a risk hold of the payment's
     * creation is cleared as LOCAL_PAYMENT_COMMITTED and the frozen request is dropped (a consumed
     * session is not restored). A lease already consumed by the same session and holder answers
     * true; anything else false.
     */
    fun consumeInCurrentTransaction(shopId: Long, authorityKey: String, input: OrderPaymentCommitInput): Boolean {
        check(database.inTransaction()) { "支付租约必须在提交事务内消费" }
        require(shopId == token.shopId && input.payment.orderId == orderId) { "支付租约与提交订单不一致" }
        val state = registry.load(shopId, orderId, database, token) ?: return false
        if (state.lease == null) {
            val receipt = state.lastReleaseReceipt
            return state.paymentRequest == null && receipt != null &&
                receipt.sessionId == input.sessionId && receipt.holderSn == authorityKey
        }
        if (state.version != version || !authorizes(state, authorityKey, input)) return false
        val now = System.currentTimeMillis()
        val hold = state.riskHold
        val consumed = state.copy(
            version = nextPaymentSessionStateVersion(state.version),
            updatedAtMillis = now,
            lease = null,
            riskHold = null,
            lastReleaseReceipt = OrderPaymentSessionReleaseReceipt(input.sessionId, authorityKey, now),
            lastRiskHoldClearReceipt = hold?.let {
                OrderPaymentRiskHoldClearReceipt(
                    it.clientRequestId,
                    PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
                    input.payment.paymentId,
                    null,
                    it.holderSn,
                    it.sessionId,
                    false,
                    now,
                )
            } ?: state.lastRiskHoldClearReceipt,
            paymentRequest = null,
        )
        return OrderPaymentSessionReleaseQueue.persistIfNewer(database, token, consumed)
    }

    /** Gives the lease [authorityKey] holds for the commit's session back (a rejected commit); true when released. */
    fun release(authorityKey: String, input: OrderPaymentCommitInput): Boolean =
        registry.release(token.shopId, orderId, database, token, input.sessionId, authorityKey).accepted

    companion object {
        private val registry = OrderPaymentSessionLeaseRegistry(OrderPaymentSessionReleaseQueue)

        /** The generation of the order's lease state as stored now (null version when none is stored). */
        fun capture(database: CoreRoomDatabase, token: ShopDataScopeToken, orderId: Long): `TextLinkScope$$ExternalSyntheticLambda0` =
            `TextLinkScope$$ExternalSyntheticLambda0`(
                database, token, orderId, registry.load(token.shopId, orderId, database, token)?.version,
            )

        /**
         * Whether [state] still lets [authorityKey] commit [input]: it holds the lease for the input's
         * session, the frozen request is the input's, and a risk hold, if any, is the one of this
         * session's payment creation (the input's risk binding).
         */
        internal fun authorizes(state: OrderPaymentSessionLeaseState, authorityKey: String, input: OrderPaymentCommitInput): Boolean {
            val lease = state.lease ?: return false
            if (lease.sessionId != input.sessionId || lease.holderSn != authorityKey) return false
            if (state.paymentRequest != input.paymentRequest) return false
            val hold = state.riskHold ?: return true
            val binding = input.creationRiskBinding ?: return false
            return hold.sessionId == input.sessionId && hold.holderSn == authorityKey &&
                hold.clientRequestId == binding.clientRequestId && hold.requestFingerprint == binding.requestFingerprint
        }
    }
}

/**
 * Whether the order's stored payment-session lease, read in the current transaction, still lets
 * [authorityKey] (the holder's SN) commit [input]: lease, risk hold and frozen request unchanged.
 */
internal fun PayStatus.Companion.isPaymentCommitAuthorizedInCurrentTransaction(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    authorityKey: String,
    input: OrderPaymentCommitInput,
): Boolean {
    check(database.inTransaction()) { "支付授权必须在提交事务内读取" }
    val state = OrderPaymentSessionLeaseRegistry(OrderPaymentSessionReleaseQueue)
        .load(token.shopId, input.payment.orderId, database, token) ?: return false
    return `TextLinkScope$$ExternalSyntheticLambda0`.authorizes(state, authorityKey, input)
}
