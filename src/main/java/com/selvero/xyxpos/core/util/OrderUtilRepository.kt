package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The order repository OrderUtil's helpers read through (OrderUtilDispatchAction kind 0 builds it). */
private val orderUtilRepository: LocalTableOrderRepository by lazy { LocalTableOrderRepository() }

internal val OrderUtil.repository: LocalTableOrderRepository
    get() = orderUtilRepository

/**
 * Settles [orderId] locally in [database] for the shop of [dataScopeToken], paid from
 * [expectedPaymentSource]; true when the order is settled (or already was).
 */
internal suspend fun OrderUtil.completeOrderSettlement(
    database: CoreRoomDatabase,
    orderId: Long,
    expectedPaymentSource: PaymentRequestSource,
    dataScopeToken: ShopDataScopeToken,
): Boolean =
    completeOrderSettlementCoroutine(
        dataScopeToken,
        orderId,
        repository,
        expectedPaymentSource,
        database,
        coroutineContext,
        { ShopDataScope.requireUnchanged(dataScopeToken) },
        dataScopeToken,
    )

/**
 * Submits [request] to the order-mutation authority for [shopToken]'s shop and insists that it is
 * committed: a rejection throws, so callers only go on after the command stands.
 */
internal suspend fun OrderUtil.submitAuthoritativeOrder(
    database: CoreRoomDatabase,
    request: OrderMutationRequest,
    shopToken: ShopDataScopeToken,
    validateExecution: () -> Unit,
): OrderMutationSubmitResult.Committed =
    when (val result = OrderSyncBridge.submitOrderMutation(database, request, shopToken, validateExecution)) {
        is OrderMutationSubmitResult.Committed -> result
        is OrderMutationSubmitResult.Rejected ->
            throw IllegalStateException("订单命令被拒绝 type=${request.type} orderId=${request.orderId} code=${result.errorCode}")
    }

/**
 * Releases the payment session of [orderId] when the lease this database records for it is held
 * by this device (its SN); a lease of another device, or none, is left alone. True when released.
 */
internal suspend fun OrderUtil.releasePaymentSessionIfOwned(
    database: CoreRoomDatabase,
    orderId: Long,
    shopToken: ShopDataScopeToken,
): Boolean {
    val lease = withContext(Dispatchers.IO) {
        OrderSyncTaskService.paymentSessionLeaseRegistry.load(shopToken.shopId, orderId, database, shopToken)
    }?.lease ?: return false
    val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    if (localSn.isEmpty() || lease.holderSn != localSn) return false
    return OrderSyncBridge.releasePaymentSession(orderId, lease.sessionId, shopToken)
}

