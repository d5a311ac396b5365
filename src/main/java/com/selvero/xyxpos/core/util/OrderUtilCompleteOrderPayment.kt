/*
 * Commits a confirmed online payment for one order and then refreshes the caches that show it. The
 * local commit runs inside the payment-state gate, keyed by the shop and the order. The cache
 * refreshes run after the gate block returns. A failure in the commit propagates as an exception.
 * A failure in the refreshes is logged and returned as a failed Result, while the payment stays
 * committed.
 */
package com.selvero.xyxpos.core.util

import android.util.Log
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

/*
 * The payment completion the first commit kept in OrderUtil: its local-state step is
 * completeOrderPaymentBlock (OrderPaymentCompletion.kt, same parameters). Its one caller
 * (QrisPaymentLocalCompletionCoordinatorComplete) passes other parameters. The payment-line and
 * snapshot cache refreshes it names stand in OrderPaymentCompletionSteps.kt.
 */

/**
 * 在同一店铺、同一订单的支付会话锁内完成支付落库，之后刷新支付流水、桌位与订单缓存。
 * 缓存刷新失败只记录日志并作为失败结果返回，协程取消照常抛出。
 */
internal suspend fun OrderUtil.completeOrderPayment(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    remotePayment: RemotePaymentResult,
    paymentDatabase: CoreRoomDatabase,
    amount: BigDecimal,
    paymentSource: PaymentRequestSource,
    paymentChannelSnapshot: OrderPaymentChannelSnapshot,
    changeAmount: BigDecimal,
    deskId: Long?,
    finalizeSettlement: Boolean,
): Result<Unit> = coroutineScope {
    paymentStateGate.runExclusive(
        OrderUtil.PaymentSessionKey(
            shopId = shopToken.shopId,
            orderId = orderId,
        ),
    ) {
        // Nothing below catches exceptions from this call, so a failed commit throws out of
        // completeOrderPayment instead of becoming a Result.failure.
        completeOrderPaymentBlock(
            remotePayment = remotePayment,
            shopToken = shopToken,
            orderId = orderId,
            paymentDatabase = paymentDatabase,
            amount = amount,
            paymentSource = paymentSource,
            paymentChannelSnapshot = paymentChannelSnapshot,
            changeAmount = changeAmount,
            deskId = deskId,
            finalizeSettlement = finalizeSettlement,
        )
    }
    // Refreshes run in a fixed order: first the payment lines, then the desk query cache under
    // DeskInfoUtil's lock, then the table snapshot and its daily seed.
    val result: Result<Unit> = try {
        refreshCompletedPaymentLineCacheFromDatabase(orderId)
        val shopId = ShopDataScope.requireCurrentShopId()
        synchronized(DeskInfoUtil.cacheLock) {
            DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
        }
        refreshSnapshotCache()
        Result.success(Unit)
    } catch (error: Throwable) {
        // Cancellation is rethrown so that the coroutine still cancels instead of being reported
        // as a cache failure.
        if (error is CancellationException) {
            throw error
        }
        Result.failure(error)
    }
    // Only a refresh failure reaches this log, because a successful Result has no exception.
    result.exceptionOrNull()?.let { error ->
        Log.e("OrderUtil", "支付已落库但页面缓存刷新失败 orderId=$orderId", error)
    }
    result
}
