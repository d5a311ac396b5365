package com.selvero.xyxpos.core.util

import android.util.Log
import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope

object OrderUtil {

    /** Guards the cached order state below; functions named ...Locked expect it to be held. */
    val cacheLock = Any()

    /** Shop the cached order state belongs to; null until it is loaded and after a reset. */
    var cachedShopId: Long? = null

    /** Cached per order id. */
    var orderDiscountMap: Map<Long, Any?> = emptyMap()

    /** Cached per order id. */
    var completedPaymentLineMap: Map<Long, Any?> = emptyMap()

    var tableSnapshotCacheInitialized = false

    /**
     * Serializes payment work per [PaymentSessionKey] (shop and order), the keyed gate the other
     * stores use (AppViewModelStore(9): suspend runExclusive).
     */
    val paymentStateGate = AppViewModelStore(9)

    /** Caller holds [cacheLock]. Drops every cached entry and the shop they belong to. */
    @Suppress("UNUSED_PARAMETER")
    fun resetCacheLocked(revision: Long) {
        cachedShopId = null
        orderDiscountMap = emptyMap()
        completedPaymentLineMap = emptyMap()
        tableSnapshotCacheInitialized = false
    }

    /**
     * Key for one desk within one shop; equal shop and desk ids give equal keys.
     */
    private data class DeskMutationKey(
        val shopId: Long,
        val deskId: Long
    )

    internal data class FinanciallyEffectiveOrderItems(
        val goodsItems: List<OrderGoodsItemEntity>,
        val packageItems: List<OrderPackageItemEntity>,
    )

    /**
     * Data-class equality makes shopId plus orderId the lock identity.
     */
    internal data class PaymentSessionKey(
        val shopId: Long,
        val orderId: Long,
    )

    /**
     * 在同一店铺、同一订单的支付会话锁内完成支付落库，之后刷新支付流水、桌位与订单缓存。
     * 缓存刷新失败只记录日志并作为失败结果返回，协程取消照常抛出。
     */
    internal suspend fun completeOrderPayment(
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
        /**
         * Serializes only the same shop and order; other orders persist concurrently. The lock is
         * released before the cache refresh below.
         */
        paymentStateGate.runExclusive(
            PaymentSessionKey(
                shopId = shopToken.shopId,
                orderId = orderId,
            ),
        ) {
            // Coroutines launched in this scope must finish before this function returns.
            completeOrderPaymentWithLocalState(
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
                scope = this@coroutineScope,
            )
        }
        /**
         * The payment is already persisted here, so a refresh failure is only reported and never
         * undoes it.
         */
        val result: Result<Unit> = try {
            refreshCompletedPaymentLineCacheFromDatabase(orderId)
            val shopId = ShopDataScope.requireCurrentShopId()
            // The "Locked" refresh expects its caller to hold DeskInfoUtil.cacheLock.
            synchronized(DeskInfoUtil.cacheLock) {
                DeskInfoUtil.refreshDeskQueryCacheLocked(shopId)
            }
            refreshSnapshotCache()
            Result.success(Unit)
        } catch (error: Throwable) {
            // Catching Throwable would otherwise swallow coroutine cancellation, so it is rethrown
            // instead of becoming a failure result.
            if (error is CancellationException) {
                throw error
            }
            Result.failure(error)
        }
        result.exceptionOrNull()?.let { error ->
            Log.e("OrderUtil", "支付已落库但页面缓存刷新失败 orderId=$orderId", error)
        }
        result
    }
}
