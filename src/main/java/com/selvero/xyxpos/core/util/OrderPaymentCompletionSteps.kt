package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayCompletedPaymentLine
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitAuthorization
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalCommitFact
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionPhase
import com.selvero.xyxpos.core.data.payment.OrderPaymentLocalSessionSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.consumeCommitted
import com.selvero.xyxpos.core.data.payment.restoreReleased
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The steps OrderPaymentCompletion.kt calls that no file held, written from its calls, comments
 * and the payment-session classes beside them.
 */

/**
 * What this database holds for [paymentId]: no row (the commit did not happen), a row of this shop
 * and order that is paid or was paid and taken back (committed), or a row of another shop or
 * order, or still unpaid, which the commit cannot claim (conflict).
 */
internal suspend fun lookupLocalPaymentCommitFact(
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    shopId: Long,
    orderId: Long,
    paymentId: Long,
): OrderPaymentLocalCommitFact {
    require(shopId == shopToken.shopId) { "支付提交事实店铺作用域不匹配" }
    val row = withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(shopToken) { database.orderPaymentDao().getById(paymentId, shopId) }
    } ?: return OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED
    val status = PayStatus.fromValue(row.payStatus)
    return if (row.orderId == orderId && row.deptId == shopId && status != null && status.isTerminal()) {
        OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED
    } else {
        OrderPaymentLocalCommitFact.IDENTITY_CONFLICT
    }
}

/**
 * The frozen commit must be the one the remote result confirms: the same payment id and source,
 * and [amount] in the frozen request's minor units (a failed conversion is a mismatch).
 */
internal fun requireMatchingRequest(
    input: OrderPaymentCommitInput,
    remotePayment: RemotePaymentResult,
    amount: BigDecimal,
    paymentSource: PaymentRequestSource,
) {
    require(input.payment.paymentId == remotePayment.id) { "支付会话冻结的 paymentId 与在线支付结果不一致" }
    require(input.payment.source == paymentSource) { "支付会话冻结的支付来源与本次完成不一致" }
    val request = input.paymentRequest
    val sameMinorUnit = runCatching {
        CoreMoneyFormatter.toMinorUnit(amount, request.currencyScale, request.currencyCalculation) ==
            request.requestedMinorUnit
    }.getOrDefault(false)
    require(sameMinorUnit) { "支付完成金额与会话冻结金额不一致" }
}

/**
 * An online completion resumes only a commit whose fact the backend confirmed; a local fact of
 * offline origin under the same payment id belongs to another payment, and the order counts as
 * occupied.
 */
internal inline fun <T> authorizePaymentCommitLease(
    factOrigin: OrderPaymentCommitFactOrigin,
    block: () -> T,
): T {
    if (factOrigin != OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED) {
        throw OrderPaymentSessionOccupiedException()
    }
    return block()
}

/**
 * The order after its committed payment: when the commit asked to finish the settlement, the order
 * is settled locally (already settled counts as done); a settlement that does not complete throws.
 */
internal suspend fun OrderUtil.resumeOrderAfterApproval(
    orderId: Long,
    authorization: OrderPaymentLocalCommitAuthorization,
    shopToken: ShopDataScopeToken,
) {
    val input = authorization.paymentCommitInput
    require(authorization.orderId == orderId) { "支付提交授权订单不一致" }
    if (!input.finalizeSettlement) return
    check(
        completeOrderSettlement(
            database = CoreDatabaseManager.database,
            orderId = orderId,
            expectedPaymentSource = input.payment.source,
            dataScopeToken = shopToken,
        ),
    ) { "支付已提交，但本地订单结算未完成 orderId=$orderId" }
}

/**
 * Restores the order's released local session when the order authority's lease state shows that
 * this device held it last (its release receipt names this device's SN) and still keeps the frozen
 * request: the session comes back ACQUIRED under its old id. Null when nothing can be restored.
 */
internal suspend fun OrderUtil.recoverReleased(
    orderId: Long,
    shopToken: ShopDataScopeToken,
    database: CoreRoomDatabase = CoreDatabaseManager.database,
): OrderPaymentLocalSessionSnapshot? {
    val state = withContext(Dispatchers.IO) {
        OrderSyncTaskService.paymentSessionLeaseRegistry.load(shopToken.shopId, orderId, database, shopToken)
    } ?: return null
    val receipt = state.lastReleaseReceipt ?: return null
    val request = state.paymentRequest ?: return null
    val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    if (localSn.isEmpty() || receipt.holderSn != localSn) return null
    val restored = OrderPaymentLocalSessionSnapshot(
        shopId = shopToken.shopId,
        orderId = orderId,
        sessionId = receipt.sessionId,
        phase = OrderPaymentLocalSessionPhase.ACQUIRED,
        version = 1L,
        paymentRequest = request,
        commitPaymentId = null,
        paymentCommitInput = null,
    )
    return restored.takeIf {
        withContext(Dispatchers.IO) { paymentLocalSessionRegistry.restoreReleased(database, shopToken, it) }
    }
}

/**
 * Submits the registered commit to the order authority as a PAYMENT_COMMIT on the frozen order
 * revision (a rejection throws), then closes the local session (COMMITTING to CONSUMED); a failure
 * to close is logged by OrderUtilLambda5 and leaves the committed payment standing.
 */
internal suspend fun OrderUtil.submitRegisteredPaymentCommit(
    database: CoreRoomDatabase,
    authorization: OrderPaymentLocalCommitAuthorization,
    shopToken: ShopDataScopeToken,
) {
    val input = authorization.paymentCommitInput
    val orderId = authorization.orderId
    val order = withContext(Dispatchers.IO) {
        ShopDataScope.withUnchanged(shopToken) { database.orderInfoDao().getByIdForShop(orderId, shopToken.shopId) }
    } ?: throw IllegalStateException("支付提交的订单不存在 orderId=$orderId")
    submitAuthoritativeOrder(
        database = database,
        request = OrderMutationRequest(
            type = OrderMutationType.PAYMENT_COMMIT,
            orderId = orderId,
            baseOrderRevision = input.paymentRequest.frozenOrder.orderRevision,
            deskId = input.payment.deskId,
            expectedDeskRecordId = order.deskRecordId,
            tableName = order.takeNo.orEmpty(),
            orderSource = order.orderSource ?: input.payment.source.value,
            paymentCommitInput = input,
        ),
        shopToken = shopToken,
    ) { ShopDataScope.requireUnchanged(shopToken) }
    withContext(Dispatchers.IO) {
        paymentLocalSessionRegistry.consumeCommitted(
            authorization,
            database,
            shopToken,
            OrderUtilLambda5(shopToken, orderId, authorization, input),
        )
    }
}

/**
 * Reads the order's paid payments again and caches them as its completed payment lines (pay
 * method name and amount), for the cached shop only; answers the lines.
 */
internal fun OrderUtil.refreshCompletedPaymentLineCacheFromDatabase(orderId: Long): List<CompletedPaymentLine> {
    val token = ShopDataScope.captureToken()
    val lines = getDb().orderPaymentDao().getByOrderIds(token.shopId, listOf(orderId))
        .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
        .map { payment ->
            CompletedPaymentLine(
                label = payment.payTypeName?.takeIf(String::isNotBlank) ?: payment.payType.orEmpty(),
                amountText = CoreMoneyFormatter.format(payment.totalAmount ?: BigDecimal.ZERO),
            )
        }
    ShopDataScope.withUnchanged(token) {
        synchronized(cacheLock) {
            if (cachedShopId == token.shopId) {
                completedPaymentLineMap = completedPaymentLineMap + (orderId to lines)
            }
        }
    }
    return lines
}

/** A completed payment line is the one the customer display shows: pay method name and amount text. */
typealias CompletedPaymentLine = CustomerDisplayCompletedPaymentLine

/**
 * Reads the committed table snapshot of the current shop again and applies it (the daily take
 * number seed); the table snapshot cache then counts as initialized for that shop.
 */
internal fun OrderUtil.refreshSnapshotCache() {
    val token = ShopDataScope.captureToken()
    val snapshot = repository.loadTableSnapshot()
    ShopDataScope.withUnchanged(token) {
        DeskInfoUtil.initializeDailySeqCounterSeed(token.shopId, snapshot.seqSeedDate, snapshot.dailySeqSeedMax)
        synchronized(cacheLock) {
            if (cachedShopId == token.shopId) {
                tableSnapshotCacheInitialized = true
            }
        }
    }
}
