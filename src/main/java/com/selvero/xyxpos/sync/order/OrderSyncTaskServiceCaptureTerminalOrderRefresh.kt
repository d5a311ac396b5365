package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderTerminalRefreshSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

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
        terminalRefresh = { orderId -> refreshTerminalOnMaster(database, orderId, source) },
        terminalApply = { appliedToken -> DeskViewPublicationStore.request(database, appliedToken) },
    )
}
