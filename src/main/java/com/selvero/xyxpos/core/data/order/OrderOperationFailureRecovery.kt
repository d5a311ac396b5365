/*
 * Builds failure handlers for order operations. After an operation fails, the handler checks the
 * order's status in the background and, when that status is terminal, applies it to local state.
 * capture resolves a refresh source once, at capture time, and returns the handler. The handler
 * passes its work to tasks.launch. request limits each check to five seconds.
 * refreshTerminalStatus finds the order, refreshes its status, confirms the new status is stored,
 * then applies it on the main thread. The shop binding and the source are checked again after each
 * suspending step.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.util.concurrent.CancellationException

object OrderOperationFailureRecovery {
    val tasks = Logger(CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderFailureRecovery")))

    fun capture(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        operation: String,
        paymentId: Long? = null
    ): (Throwable) -> Unit {
        // The binding check and the lookup of the refresh channel run now. Any failure is kept in
        // the Result instead of thrown, so capture itself cannot fail. That failure is rethrown at
        // getOrThrow only once a refresh is actually needed.
        val captured = runCatching {
            ShopDataScope.requirePublishedBinding(token)
            checkNotNull(HandlerCompat.captureTerminalRefresh) { "订单终态补查通道尚未初始化" }.invoke(
                database,
                token
            )
        }
        return { originalFailure: Throwable ->
            if ((orderId > 0L || paymentId != null) && originalFailure !is CancellationException) {
                val identity = Identity(database, token, orderId, paymentId)
                // The second Identity comes from the captured source. If capture failed, the
                // handler's own identity is used in its place.
                tasks.launch(
                    identity,
                    captured.getOrNull()?.identity ?: identity,
                    { ShopDataScope.requirePublishedBinding(token) },
                    { _: String, recoveryFailure: Exception ->
                        CoreLogger.w(
                            "OrderFailureRecovery",
                            "terminal refresh failed orderId=$orderId paymentId=$paymentId token=$token operation=$operation original=$originalFailure recovery=$recoveryFailure"
                        )
                    },
                    {
                        request(
                            database = database,
                            token = token,
                            orderId = orderId,
                            paymentId = paymentId,
                            captured = captured,
                            operation = operation
                        )
                    }
                )
            }
        }
    }

    data class Identity(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val orderId: Long,
        val paymentId: Long?
    )

    private suspend fun request(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        paymentId: Long?,
        captured: Result<OrderTerminalRefreshSource>,
        operation: String
    ) {
        try {
            withTimeout(5_000L) {
                refreshTerminalStatus(database, token, orderId, paymentId, captured, operation)
            }
        } catch (timeout: TimeoutCancellationException) {
            // Separates this call's own timeout from cancellation of the caller. If the enclosing
            // coroutine was cancelled, a CancellationException is thrown here. Only a real timeout
            // becomes an IOException.
            currentCoroutineContext().ensureActive()
            throw IOException(
                "订单终态补查超时 orderId=$orderId paymentId=$paymentId token=$token operation=$operation",
                timeout
            )
        }
    }

    private suspend fun refreshTerminalStatus(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        paymentId: Long?,
        captured: Result<OrderTerminalRefreshSource>,
        operation: String
    ) {
        ShopDataScope.requirePublishedBinding(token)
        val shopId = token.shopId
        // A positive orderId is used as is. Otherwise the payment's order is used, but recharge
        // payments are skipped. For example, orderId 0 and paymentId 7 targets payment 7's orderId
        // unless its paySource is RECHARGE. When no order is found, the method returns quietly.
        val targetOrderId = orderId.takeIf { it > 0L }
            ?: paymentId?.let { requestedPaymentId ->
                database.orderPaymentDao().getById(requestedPaymentId, shopId)
                    ?.takeIf { it.paySource != "RECHARGE" }
                    ?.orderId
            }
            ?: return
        val local = database.orderInfoDao().getByIdForShop(targetOrderId, shopId) ?: return
        // Offline orders and orders that were never reported are not refreshed.
        if (local.orderMode == "OFFLINE" || !local.reported) return
        // Snapshot of the status before the remote refresh. Only a change from this value is acted
        // on.
        val beforeRefresh = local.orderStatus
        val source = captured.getOrThrow()
        source.requireCurrent()
        val refreshed = source.refresh(targetOrderId) ?: return
        val statusValue = refreshed.storageValue
        // refresh suspended, so cancellation, the shop binding and the source are all checked
        // again before any local effect.
        currentCoroutineContext().ensureActive()
        ShopDataScope.requirePublishedBinding(token)
        source.requireCurrent()
        if (refreshed in OrderLifecycleStatus.terminalStatuses && statusValue != beforeRefresh) {
            // Re-reads the row to require that the refreshed status is now stored locally.
            val currentStatus = database.orderInfoDao().getByIdForShop(targetOrderId, shopId)?.orderStatus
            if (currentStatus != statusValue) {
                // A voided order may already be gone locally; its void confirmation record counts as saved.
                val noLocalOrderStillRequiresVoidConfirmation = refreshed == OrderLifecycleStatus.VOID &&
                    currentStatus == null &&
                    run {
                        ShopDataScope.requireUnchanged(shopId)
                        database.coreKeyValueDao()
                            .getByKey("order_void_confirmed:$shopId:$targetOrderId") != null
                    }
                // Throws IllegalStateException when the stored status differs and no void
                // confirmation key covers a missing order.
                check(noLocalOrderStillRequiresVoidConfirmation) {
                    "后台终态尚未保存 orderId=$targetOrderId expected=$refreshed actual=$currentStatus"
                }
            }
            CoreLogger.i(
                "OrderFailureRecovery",
                "订单操作失败后终态已刷新 orderId=$targetOrderId token=$token operation=$operation before=$beforeRefresh after=$refreshed"
            )
            // apply runs on the main dispatcher, after the stored status has been confirmed.
            withContext(Dispatchers.Main) {
                source.apply(token)
            }
        }
    }
}
