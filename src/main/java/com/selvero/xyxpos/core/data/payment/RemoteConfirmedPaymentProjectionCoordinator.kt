/*
 * Projects a remote-confirmed payment into the local ledger and reports the result.
 * completeScanPaymentProjection first marks the session PAID, projects it on the IO dispatcher,
 * then removes the persisted pending session from preferences, logging instead of throwing if that
 * cleanup fails. publishCommittedSessionResult projects the session as given, reads the stored
 * payment row back and publishes a cancelled, refunded or paid result through
 * QrisPaymentResultBridge.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * 远端已确认支付结果的本地投影协调器。
 */
object RemoteConfirmedPaymentProjectionCoordinator {
    /**
     * With a SupervisorJob, one failed child does not cancel the other coroutines in this scope.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("RemoteConfirmedPaymentProjectionCoordinator"),
    )

    /**
     * Backed by ConcurrentHashMap, so concurrent add and contains calls need no external lock.
     */
    private val launchedPaymentIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * Stamps the remote payment PAID and binds it to the session's order id, even if the remote
     * copy had a different or null order id.
     */
    fun asConfirmedSession(session: QrisPendingSession): QrisPendingSession =
        session.copy(
            remotePayment = session.remotePayment.copy(
                orderId = session.orderId,
                payStatus = PayStatus.PAID,
            ),
        )

    /**
     * Returns true only when the projection yields received rows; a null projection result
     * publishes nothing and returns false.
     */
    internal suspend fun publishCommittedSessionResult(session: QrisPendingSession): Boolean {
        var resultPublished = false
        val receivedRows = withContext(Dispatchers.IO) {
            session.commitLocalCompletion()
        }
        if (receivedRows != null) {
            val remotePayment = session.remotePayment
            val paymentId = remotePayment.id
            // A committed projection is expected to have a payment id and a stored row, so
            // requireNotNull throws before anything is published if either is missing.
            requireNotNull(paymentId)
            val payment = CoreDatabaseManager.database.orderPaymentDao().getById(paymentId, session.shopId)
            requireNotNull(payment)
            // The stored row's status decides the result rather than the session's: a CANCEL row
            // gives CANCELLED, and a REFUND row or a recorded reversal gives REFUNDED.
            val result = when {
                PayStatus.fromValue(payment.payStatus) == PayStatus.CANCEL -> {
                    QrisPaymentTerminalResult.CANCELLED
                }
                PayStatus.fromValue(payment.payStatus) == PayStatus.REFUND -> {
                    QrisPaymentTerminalResult.REFUNDED
                }
                QrisPaymentLocalCompletionCoordinator.hasRecordedReversal(
                    session.shopId,
                    session.orderId,
                    paymentId,
                ) -> {
                    QrisPaymentTerminalResult.REFUNDED
                }
                else -> {
                    QrisPaymentTerminalResult.PAID
                }
            }
            CoreLogger.i(
                "mPayment",
                "后台订单支付终态结束本地等待 shopId=${session.shopId} orderId=${session.orderId} " +
                    "paymentId=$paymentId result=$result receivedRows=${receivedRows.size}",
            )
            QrisPaymentResultBridge.publish(
                session.shopId,
                session.orderId,
                paymentId,
                session.remotePayment.transactionId,
                session.source,
                result,
            )
            resultPublished = true
        }
        return resultPublished
    }

    /** Projects the session's remote payment into the local ledger; the answer is the order's received lines. */
    private suspend fun QrisPendingSession.commitLocalCompletion(): List<OrderSettlementPaymentLine>? =
        completeLocalPayment(this, remotePayment, requireNotNull(remotePayment.id))

    /**
     * Unlike publishCommittedSessionResult, this discards the projection's rows and publishes no
     * result.
     */
    suspend fun completeScanPaymentProjection(session: QrisPendingSession) {
        val confirmedSession = asConfirmedSession(session = session)
        withContext(Dispatchers.IO) {
            confirmedSession.commitLocalCompletion()
        }
        // 本地投影完成后清理持久化的待支付会话；清理失败只记录日志
        runCatching {
            val shopId = confirmedSession.shopId
            val orderId = confirmedSession.orderId
            // A null id throws inside runCatching, so it is only logged.
            val paymentId = requireNotNull(confirmedSession.remotePayment.id)
            // Locking on the PayStatus object serializes this removal with any other block
            // synchronized on that same object.
            synchronized(PayStatus) {
                PayStatus.removeFromPreferences(shopId, orderId, paymentId, PayStatus.preferences(shopId))
            }
        }.onFailure { throwable ->
            CoreLogger.e(
                "mPayment",
                "在线支付已完成本地投影但会话清理失败 orderId=${confirmedSession.orderId} paymentId=${confirmedSession.remotePayment.id}",
                throwable,
            )
        }
    }
}
