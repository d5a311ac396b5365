package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Projects a confirmed QRIS result into the local ledger. The session, the result and the current
 * shop must all match. The returned lines must contain paymentId unless a reversal of it is
 * already recorded locally.
 */
internal suspend fun completeLocalPayment(
    session: QrisPendingSession,
    result: RemotePaymentResult,
    paymentId: Long,
): List<OrderSettlementPaymentLine>? {
    val source = session.source
    val channelSnapshot = session.channelSnapshot
    val orderId = session.orderId
    // 捕获当前店铺令牌，会话与支付结果都必须属于该店铺。
    val shopToken = ShopDataScope.captureToken()
    require(session.shopId == shopToken.shopId) {
        "QRIS 会话店铺不匹配：expected=${shopToken.shopId}, actual=${session.shopId}"
    }
    require(
        channelSnapshot.paymentMethodId == session.methodId &&
            channelSnapshot.scanPayment
    ) { "QRIS 会话冻结渠道身份无效" }
    require(result.shopId == shopToken.shopId) {
        "QRIS 支付店铺不匹配：expected=${shopToken.shopId}, actual=${result.shopId}"
    }
    // A result with no orderId skips this check. The session's orderId is written into the result
    // copy before completion.
    result.orderId?.let { paymentOrderId ->
        require(paymentOrderId == orderId) {
            "QRIS 支付订单不匹配：expected=$orderId, actual=$paymentOrderId"
        }
    }
    val database = CoreDatabaseManager.getDatabase()
    val completionGate = QrisPaymentLocalCompletionCoordinator.completionGate
    val existingPaymentLines =
        withContext(Dispatchers.IO) {
            loadExistingPaymentLines(session)
        }
    // This completion already happened. Finish the session and return the earlier lines without
    // writing the payment a second time.
    if (existingPaymentLines != null) {
        OrderUtil.finishBackendConfirmedPaymentSession(
            db = database,
            orderId = session.orderId,
            shopToken = shopToken,
            paymentId = paymentId,
        )
        CoreLogger.i(
            "QrisLocalCompletion",
            "复用已完成 QRIS 本地到账投影 orderId=${session.orderId} paymentId=$paymentId",
        )
        return existingPaymentLines
    }
    val paymentSource =
        when (source) {
            QrisSessionSource.POS -> PaymentRequestSource.POS
            QrisSessionSource.SELF -> PaymentRequestSource.SELF
        }
    val paymentDao = database.orderPaymentDao()
    // The shop may have switched during the IO load, so check again before the first read or
    // write.
    ShopDataScope.requireUnchanged(shopToken)
    val existingPayment = paymentDao.getById(paymentId, shopToken.shopId)
    // This id already exists in this shop under a different order. Refuse rather than move it.
    if (existingPayment != null &&
        (
            existingPayment.orderId != orderId ||
                existingPayment.deptId != shopToken.shopId
        )
    ) {
        error("QRIS 支付编号已属于其它订单，拒绝覆盖 paymentId=$paymentId")
    }
    // getById only looks inside this shop. If it finds nothing but the id exists anywhere, another
    // shop owns it.
    if (
        existingPayment == null &&
        paymentDao.existsById(paymentId)
    ) {
        error("QRIS 支付编号已被其它店铺占用，拒绝覆盖 paymentId=$paymentId")
    }
    OrderUtil.completeOrderPayment(
        orderId = session.orderId,
        result = result.copy(orderId = session.orderId),
        amount = session.amount,
        source = paymentSource,
        channelSnapshot = channelSnapshot,
        changeAmount = session.changeAmount,
        fixedDeskIdentity = session.deskId,
        finalizeSettlement = session.finalizeSettlement,
    )
    CoreLogger.i(
        "QrisLocalCompletion",
        "完成 QRIS 本地到账投影 orderId=$orderId paymentId=$paymentId source=$source existingStatus=${existingPayment?.payStatus}",
    )
    // Read the row back to confirm completion stored it under this order and shop.
    val projectedPayment = paymentDao.getById(paymentId, shopToken.shopId)
    check(
        projectedPayment != null &&
            projectedPayment.orderId == orderId &&
            projectedPayment.deptId == shopToken.shopId
    ) {
        "QRIS 支付本地校验失败 paymentId=$paymentId"
    }
    val paymentLines = OrderUtil.loadCompletedPaymentLines(orderId)
    if (paymentLines.isNotEmpty() &&
        paymentLines.any {
            it.paymentId == paymentId
        }
    ) {
        // Check the shop again before handing the lines to the caller.
        ShopDataScope.requireUnchanged(shopToken)
        return paymentLines
    }
    // 已收款明细中没有该笔支付时，只有本地已记录其冲正才算完成。
    check(
        QrisPaymentLocalCompletionCoordinator.hasRecordedReversal(
            shopId = session.shopId,
            orderId = session.orderId,
            paymentId = paymentId,
        ),
    ) { "QRIS 支付尚未形成有效已收款记录 paymentId=$paymentId" }
    ShopDataScope.requireUnchanged(shopToken)
    return paymentLines
}
