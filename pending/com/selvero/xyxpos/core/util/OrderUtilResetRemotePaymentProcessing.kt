/*
 * Cancels an unpaid remote payment for one order while holding a per-order lock. A shared helper
 * does the session teardown, using the callbacks given here for the remote reset, the session
 * release and failure logging. Once the lock is released, the committed table caches for that
 * order are refreshed.
 */
package com.selvero.xyxpos.core.util

import androidx.activity.EdgeToEdgeBase
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.handleOrderAuditStatusChanged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resetRemotePaymentProcessing(
    shopId: Long,
    orderId: Long,
    paymentId: Long,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    // Rejects a token scoped to a different shop before any lock is taken or data is touched.
    require(token.shopId == shopId) { "支付取消会话店铺不匹配" }
    // Calls for the same shop and order run one at a time, while other orders are not blocked.
    OrderUtil.paymentStateGate.runExclusive(OrderUtil.PaymentSessionKey(shopId, orderId)) {
        // The owner handed to afterReset is passed on as the release reason, and cleanup failures
        // are only logged with the shop, order and payment ids.
        EdgeToEdgeBase.finishUnpaidRemotePaymentSession(
            database = database,
            token = token,
            registry = OrderUtil.paymentLocalSessionRegistry,
            shopId = shopId,
            orderId = orderId,
            paymentId = paymentId,
            beforeReset = { beforeSessionReset, _ ->
                beforeSessionReset()
            },
            resetRemoteSession = {
                resetRemotePaymentSession(shopId, orderId, paymentId, token, database)
            },
            afterReset = { owner ->
                releasePaymentSession(owner, orderId, token)
            },
            onCleanupFailure = { throwable ->
                CoreLogger.e(
                    "OrderUtil",
                    "非到账支付终态会话清理失败 shopId=$shopId orderId=$orderId paymentId=$paymentId",
                    throwable
                )
            }
        )
    }
    // Runs outside the lock, and only if the gated block returned without throwing.
    OrderUtil.refreshCommittedTableCaches("reset_remote_payment_session", token, listOf(orderId))
}

// Runs the remote session reset on the IO dispatcher; payment id goes before the order id here.
private suspend fun resetRemotePaymentSession(
    shopId: Long,
    orderId: Long,
    paymentId: Long,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    withContext(Dispatchers.IO) {
        handleOrderAuditStatusChanged(shopId, token, database, paymentId, orderId)
    }
}
