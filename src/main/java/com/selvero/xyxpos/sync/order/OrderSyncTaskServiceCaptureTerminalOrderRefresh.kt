package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderTerminalRefreshSource
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.currentCoroutineContext

/**
 * The terminal-status refresh of the current backend order-recovery source of token's shop
 * (HandlerCompat.captureTerminalRefresh, run after a failed order operation): the refresh
 * re-checks the order against the backend (OrderApproveQueueManager.refreshBackendOrderFacts,
 * as the terminal-state sweep does) and answers the terminal status then stored, or VOID when
 * only the order's void confirmation remains, or null; applying republishes the shop's desk view.
 * Throws when no recovery source is wired for the shop.
 */
internal fun OrderSyncTaskService.captureTerminalOrderRefresh(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
): OrderTerminalRefreshSource {
    val source = OrderSyncBridge.captureBackendOrderRecoverySource(token)
    return OrderTerminalRefreshSource(
        identity = source.identity,
        currentCheck = source::requireCurrent,
        terminalRefresh = { orderId ->
            val executionSource = source.forExecution(currentCoroutineContext())
            OrderApproveQueueManager.refreshBackendOrderFacts(database, orderId, executionSource, false, false)
            executionSource.requireCurrent()
            val status = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                ?.orderStatus
                ?.let(OrderLifecycleStatus::requireFromStorageValue)
                ?.takeIf { it in OrderLifecycleStatus.terminalStatuses }
            status ?: run {
                ShopDataScope.requireUnchanged(token.shopId)
                OrderLifecycleStatus.VOID.takeIf {
                    database.coreKeyValueDao().getByKey("order_void_confirmed:${token.shopId}:$orderId") != null
                }
            }
        },
        terminalApply = { appliedToken -> DeskViewPublicationStore.request(database, appliedToken) },
    )
}
