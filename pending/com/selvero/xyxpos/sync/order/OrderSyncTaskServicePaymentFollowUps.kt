package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.recovery.releaseDbWork
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * An ORDER_PAYMENT_RESULT that no pending payment session of this device resolves: the payment
 * was taken elsewhere, so where this device applies the shop's order mutations the order's facts
 * are fetched again from the backend; elsewhere the result is only logged.
 */
internal fun OrderSyncTaskService.handleUnmatched(
    message: BusinessMessage,
    database: CoreRoomDatabase,
    orderId: Long,
    token: ShopDataScopeToken,
    paymentId: Long?,
    context: CoroutineContext,
    manager: MasterSlaveSyncManager,
) {
    context.ensureActive()
    requireMembershipRuntime(manager, token)
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        BackendOpenOrderRecoveryCoordinator.request(
            database,
            orderId,
            OrderSyncBridge.captureBackendOrderRecoverySource(token),
        )
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "支付终态没有本机未决会话 orderId=$orderId paymentId=$paymentId message=${message.messageId}",
    )
}

/**
 * Runs the shop's pending payment-session releases (OrderPaymentSessionReleaseQueue) again in the
 * background on manager's runtime, for rows whose release did not go through; a failed round
 * keeps its rows for the next one.
 */
internal fun OrderSyncTaskService.schedulePaymentSessionReleases(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
) {
    val requestContext = requireControlRequestContext(manager, token)
    val localSn = checkNotNull(manager.localConfig?.localProfile?.sn) { "SYNC_RUNTIME_NOT_STARTED token=$token" }
    scope.launch {
        try {
            releaseDbWork(database, token, localSn, requestContext)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderSyncTaskService", "支付释放补发失败，待办保留 token=$token", e)
        }
    }
}
