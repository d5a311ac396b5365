/*
 * Projects a QRIS payment that the backend has confirmed into the local order ledger and returns
 * the order's received payment lines. completeLocalPayment first checks that the session, its
 * frozen channel and the result all belong to the current shop and order. If an earlier run
 * already wrote the payment, it returns at once. Otherwise it stops the payment id from being
 * reused by another order or shop, writes the payment through mirrorConfirmedPayment, and re-reads
 * the row to confirm it. After the write, the shop token captured at the start is rechecked with
 * ShopDataScope.requireUnchanged before each return.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import java.math.BigDecimal
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.util.completeOrderSettlement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any identity mismatch throws instead of returning. A returned list may lack paymentId when a
 * local reversal of that payment is recorded.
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
    // The session must belong to the shop in scope now. For example, session.shopId 7 while the
    // device is on shop 9 throws IllegalArgumentException.
    require(session.shopId == shopToken.shopId) {
        "QRIS 会话店铺不匹配：expected=${shopToken.shopId}, actual=${session.shopId}"
    }
    // The channel frozen into the session must be the method the session was opened with, and it
    // must be a scan payment.
    require(
        channelSnapshot.paymentMethodId == session.methodId &&
            channelSnapshot.scanPayment
    ) { "QRIS 会话冻结渠道身份无效" }
    require(result.shopId == shopToken.shopId) {
        "QRIS 支付店铺不匹配：expected=${shopToken.shopId}, actual=${result.shopId}"
    }
    // A result without an orderId passes here. It is later copied with the session's orderId
    // before mirroring, so the ledger row carries the session's order.
    result.orderId?.let { paymentOrderId ->
        require(paymentOrderId == orderId) {
            "QRIS 支付订单不匹配：expected=$orderId, actual=$paymentOrderId"
        }
    }
    val database = CoreDatabaseManager.getDatabase()
    val completionGate = QrisPaymentLocalCompletionCoordinator.completionGate
    val existingPaymentLines =
        withContext(Dispatchers.IO) {
            // This idempotency check uses the session's remote payment id, not the paymentId
            // parameter, to find a line that is already written.
            loadExistingPaymentLines(session)
        }
    if (existingPaymentLines != null) {
        // Settlement still runs on the reuse path, so a retry whose earlier attempt wrote the
        // payment but did not settle still settles the order. A false result throws
        // IllegalStateException.
        if (session.finalizeSettlement) {
            check(OrderUtil.completeOrderSettlement(database, session.orderId, session.paymentSource(), shopToken)) { "支付已确认，但本地订单尚未保存完成" }
        }
        CoreLogger.i(
            "QrisLocalCompletion",
            "复用已完成 QRIS 本地到账投影 orderId=${session.orderId} paymentId=$paymentId",
        )
        return existingPaymentLines
    }
    val paymentSource = session.paymentSource()
    val paymentDao = database.orderPaymentDao()
    ShopDataScope.requireUnchanged(shopToken)
    // The later insert reuses this id, so an existing row tied to another order or shop must not
    // be overwritten.
    val existingPayment = paymentDao.getById(paymentId, shopToken.shopId)
    if (existingPayment != null &&
        (
            existingPayment.orderId != orderId ||
                existingPayment.deptId != shopToken.shopId
        )
    ) {
        error("QRIS 支付编号已属于其它订单，拒绝覆盖 paymentId=$paymentId")
    }
    // When the shop-scoped lookup finds nothing but the id exists at all, another shop holds that
    // id.
    if (
        existingPayment == null &&
        paymentDao.existsById(paymentId)
    ) {
        error("QRIS 支付编号已被其它店铺占用，拒绝覆盖 paymentId=$paymentId")
    }
    // Mirroring repeats the PAID, shop and order checks and takes the per-order payment gate. It
    // settles the order itself when finalizeSettlement is set.
    OrderUtil.mirrorConfirmedPayment(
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
    // The row is re-read after the write to confirm that it landed under this order and this shop.
    val projectedPayment = paymentDao.getById(paymentId, shopToken.shopId)
    check(
        projectedPayment != null &&
            projectedPayment.orderId == orderId &&
            projectedPayment.deptId == shopToken.shopId
    ) {
        "QRIS 支付本地校验失败 paymentId=$paymentId"
    }
    val paymentLines = loadReceivedPaymentLines(database, orderId)
    // Success path: the mirrored payment stands among the received lines read after the write.
    if (paymentLines.isNotEmpty() &&
        paymentLines.any {
            it.paymentId == paymentId
        }
    ) {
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

/** The payment source a QRIS session's source stands for. */
private fun QrisPendingSession.paymentSource(): PaymentRequestSource =
    when (source) {
        // Maps one to one; both enums have only these two cases here.
        QrisSessionSource.POS -> PaymentRequestSource.POS
        QrisSessionSource.SELF -> PaymentRequestSource.SELF
    }

/** The order's received payment lines as the settlement reads them (paid, not refunded). */
private fun loadReceivedPaymentLines(database: CoreRoomDatabase, orderId: Long): List<OrderSettlementPaymentLine> =
    LocalTableOrderRepository({ database }).loadPaymentSettlementSnapshot(orderId).lines
        .filterIsInstance<OrderSettlementPaymentLine>()

/**
 * The order's received lines when the session's payment already stands among them (an earlier
 * completion wrote it); null when it still has to be written.
 */
private fun loadExistingPaymentLines(session: QrisPendingSession): List<OrderSettlementPaymentLine>? {
    // With no remote id yet, nothing can have been written, so the caller must mirror.
    val paymentId = session.remotePayment.id ?: return null
    val lines = loadReceivedPaymentLines(CoreDatabaseManager.getDatabase(), session.orderId)
    // Example: lines for payments 11 and 12 with remote id 12 return both lines; remote id 13
    // returns null.
    return lines.takeIf { current -> current.any { it.paymentId == paymentId } }
}

/**
 * Mirrors a payment the backend created and confirmed into the local ledger under the backend's
 * payment id, in one shop transaction under the order's payment gate (the signed-in staff of this
 * device is its collector), then settles the order locally when the session asks for it. The
 * payment row holds no desk, so [fixedDeskIdentity] is not stored.
 */
private suspend fun OrderUtil.mirrorConfirmedPayment(
    orderId: Long,
    result: RemotePaymentResult,
    amount: BigDecimal,
    source: PaymentRequestSource,
    channelSnapshot: OrderPaymentChannelSnapshot,
    changeAmount: BigDecimal,
    fixedDeskIdentity: Long?,
    finalizeSettlement: Boolean,
) {
    val shopToken = ShopDataScope.captureToken()
    val shopId = shopToken.shopId
    // An id of zero or below counts as missing, so an id of 0 fails the same way null does.
    val paymentId = requireNotNull(result.id?.takeIf { it > 0L }) { "在线支付结果缺少后台 paymentId" }
    require(result.payStatus == PayStatus.PAID) { "在线支付尚未取得 PAID 权威终态" }
    // A null result.orderId fails here, which is why the caller copies the session's orderId into
    // the result first.
    require(result.shopId == shopId && result.orderId == orderId) { "在线支付店铺或订单身份不匹配" }
    val database = CoreDatabaseManager.getDatabase()
    // The signed-in staff member counts as collector only when the session is for this shop and
    // has a positive staff id. Otherwise the collector fields stay null.
    val loginSession = PosStaffSession.loadCurrentLoginSession()?.takeIf { it.shopId == shopId && it.staffId > 0L }
    // A payTime that cannot be converted, or converts to blank, falls back to the current UTC
    // time. The same value fills the pay, update and change-confirmation times.
    val payTime = CoreTimeManager.utcDateTimeToStorage(result.payTime)?.takeIf(String::isNotBlank)
        ?: CoreTimeManager.currentUtcDateTime()
    // The gate is keyed by shop and order, so payments on different orders do not block each
    // other. The transaction runs on the IO dispatcher.
    paymentStateGate.runExclusive(OrderUtil.PaymentSessionKey(shopId = shopId, orderId = orderId)) {
        withContext(Dispatchers.IO) {
            ShopDataScope.transaction(database, shopToken) {
                // The order must exist in this shop, or the transaction throws before anything is
                // written.
                requireNotNull(database.orderInfoDao().getByIdForShop(orderId, shopId)) { "在线支付订单不存在" }
                // Fields the backend result does not carry, such as expiry, remark, fees, routing,
                // handover and creation time, are kept from any existing row so that re-mirroring
                // does not erase them.
                val existing = database.orderPaymentDao().getById(paymentId, shopId)
                // The row is written under the backend's id. totalAmount falls back to the session
                // amount when the result has none, and a negative change amount is stored as zero.
                database.orderPaymentDao().insert(
                    OrderPaymentEntity(
                        id = paymentId,
                        orderId = orderId,
                        payNo = result.payNo?.trim()?.takeIf { it.isNotBlank() },
                        payStatus = PayStatus.PAID.value,
                        totalAmount = result.totalAmount ?: amount,
                        payType = channelSnapshot.channelTypeCode,
                        channelType = channelSnapshot.channelType,
                        qrCode = result.qrCode,
                        payTime = payTime,
                        expireTime = existing?.expireTime,
                        remark = existing?.remark,
                        deptId = shopId,
                        createBy = result.createBy,
                        createTime = existing?.createTime ?: payTime,
                        updateBy = result.createBy,
                        updateTime = payTime,
                        payTypeName = channelSnapshot.label,
                        paySource = source.name,
                        vipMemId = result.vipMemId,
                        source = source.name,
                        feeRate = existing?.feeRate,
                        feeAmount = existing?.feeAmount,
                        routingType = existing?.routingType,
                        targetId = existing?.targetId,
                        handoverId = existing?.handoverId,
                        collectionStaffId = loginSession?.staffId,
                        collectionStaffName = loginSession?.staffName,
                        collectionSourceSn = OrderSyncBridge.currentLocalSn().ifBlank { null },
                        confirmedChangeAmount = changeAmount.coerceAtLeast(BigDecimal.ZERO),
                        confirmedChangeTime = payTime,
                    ),
                )
            }
        }
    }
    // These notifications fire only after the gate and the transaction have finished, so listeners
    // see committed data.
    OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(shopId)
    OrderSyncBridge.notifyOrderChanged(database, shopToken, orderId)
    // Settling runs outside the payment gate. A false result throws after the payment is already
    // committed.
    if (finalizeSettlement) {
        check(OrderUtil.completeOrderSettlement(database, orderId, source, shopToken)) { "支付已确认，但本地订单尚未保存完成" }
    }
}
