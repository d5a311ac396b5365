/*
 * Publishes a confirmed scan-payment result. The pending session becomes a confirmed session, and
 * a copy of its remote payment line is pushed into the in-memory OrderUtil cache. The terminal
 * result then goes out on QrisPaymentResultBridge, and the projection is completed. A failed cache
 * publish is logged and swallowed, so the bridge publish and projection completion still run. The
 * session supplies the order, payment, channel label and amount, while the fence supplies only the
 * result source.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.message.BusinessMessage

// The confirmed scan-payment publication of the first commit's CaptureTerminalOrderRefreshLambda.kt,
// moved here word for word: another version of RemoteConfirmedPaymentProjectionCoordinator's
// publishCommittedSessionResult/completeScanPaymentProjection (a terminal device id and request id
// in QrisPaymentResultBridge.publish, OrderUtil.publishRemoteConfirmedPaymentLine, neither of which
// any file holds); nothing calls it.

private suspend fun publishConfirmedScanPayment(
    session: QrisPendingSession,
    fence: QrisPendingSession,
    message: BusinessMessage,
    terminalOrderId: Long,
    expectedTerminalDeviceScopeId: Long?,
    expectedTerminalRequestId: String,
    result: QrisPaymentTerminalResult,
) {
    val confirmedSession = RemoteConfirmedPaymentProjectionCoordinator.asConfirmedSession(session)
    val orderId = confirmedSession.orderId
    val remotePayment = confirmedSession.remotePayment
    // The cache receives a copy() of the payment rather than the session's own instance.
    val paymentLine = remotePayment.copy()
    // runCatching turns any exception from the cache publish into false, logged under the mPayment
    // tag, instead of aborting the payment result.
    val publishedMemoryCache = runCatching {
        OrderUtil.publishRemoteConfirmedPaymentLine(
            orderId,
            paymentLine,
            confirmedSession.channelSnapshot.label,
            confirmedSession.amount
        )
    }.onFailure { cacheFailure ->
        CoreLogger.e(
            "mPayment",
            "后台支付已成功但内存收款缓存未发布，保持成功结果 orderId=$orderId paymentId=${paymentLine.id}",
            cacheFailure
        )
    }.isSuccess
    if (!publishedMemoryCache) {
        val currentShopId = ShopDataScope.currentShopIdOrNull()
        if (currentShopId != null) {
            synchronized(OrderUtil.cacheLock) {
                val boundShopId = OrderUtil.cachedShopId
                if (boundShopId != null && boundShopId == currentShopId) {
                    val completedLines = OrderUtil.completedPaymentLineMap[orderId]
                }
            }
        }
    }
    // The bridge result is keyed by the message's shop and the terminal's order id, device scope
    // and request id, not by the confirmed session's order id.
    QrisPaymentResultBridge.publish(
        shopId = message.shopId,
        orderId = terminalOrderId,
        terminalDeviceId = expectedTerminalDeviceScopeId,
        requestId = expectedTerminalRequestId,
        source = fence.source,
        result = result,
    )
    // Completion takes the original pending session and runs only after the result has been
    // published.
    RemoteConfirmedPaymentProjectionCoordinator.completeScanPaymentProjection(session)
}
