/*
 * Runs a payment creation block and, if it throws anything, releases the payment session lease
 * that this attempt acquired, then rethrows the original failure. The release step first checks
 * the shop scope token. It then decides from the failure type whether the lease belongs to this
 * attempt. If so, it releases only when the order no longer has an active creation intent, checked
 * under the coordinator's order lock. The registry's release decision is logged.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionOccupiedException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentConflictException
import com.selvero.xyxpos.core.data.payment.PaymentCreationIntentCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import com.selvero.xyxpos.core.data.order._Util

/**
 * 执行支付创建；失败时在不可取消的上下文中释放本次申请的支付租约，再把原异常抛出。
 */
suspend fun <T> executePaymentCreationWithSessionCleanup(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    sourceSn: String,
    registry: OrderPaymentSessionLeaseRegistry,
    block: suspend () -> T
): T {
    try {
        return block()
    } catch (failure: Throwable) {
        // NonCancellable lets the release still finish when the failure is a cancellation or the
        // calling coroutine is already cancelled.
        withContext(NonCancellable) {
            try {
                releaseFailedPaymentCreationSession(database, token, orderId, failure, registry, sourceSn, sessionId)
            } catch (releaseFailure: Throwable) {
                // A failed release never replaces the original error; it is only attached as a
                // suppressed exception.
                failure.addSuppressed(releaseFailure)
            }
        }
        // The same failure object is rethrown, so a CancellationException still propagates as a
        // cancellation.
        throw failure
    }
}

/**
 * 释放本次失败创建实际申请的支付租约；已存在追踪记录的本地冲突不释放原租约。
 */
internal fun releaseFailedPaymentCreationSession(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    failure: Throwable,
    paymentSessionLeaseRegistry: OrderPaymentSessionLeaseRegistry,
    holderSn: String,
    sessionId: String
) {
    // The token is checked before any database or lock work, so a changed shop scope stops the
    // release with an exception, which the caller suppresses.
    ShopDataScope.requireUnchanged(token)
    // An HTTP request failure always takes the lock check, even if it is also one of the two
    // conflict types. A non-HTTP PaymentCreationIntentConflictException or
    // OrderPaymentSessionOccupiedException skips the release, keeping the existing lease.
    val shouldReleaseAcquiredSession =
        if (_Util.isHttpRequestFailure(failure) ||
            failure !is PaymentCreationIntentConflictException &&
            failure !is OrderPaymentSessionOccupiedException
        ) {
            val shopId = token.shopId
            require(token.shopId == shopId)
            val executor = PaymentCreationIntentCoordinator.executorFor(database, token)
            // 只有订单上不再有进行中的创建意图时才释放租约
            !executor.withOrderLock(shopId, orderId) { executor.hasActiveIntent(shopId, orderId) }
        } else {
            false
        }
    // Nothing is logged when the release is skipped.
    if (!shouldReleaseAcquiredSession) return
    val releaseDecision = paymentSessionLeaseRegistry.release(
        token.shopId,
        orderId,
        database,
        token,
        sessionId,
        holderSn
    )
    CoreLogger.i(
        "PaymentCreationSession",
        "创建失败后释放原支付租约 token=$token orderId=$orderId sessionId=$sessionId " +
            "sourceSn=$holderSn decision=$releaseDecision"
    )
}
