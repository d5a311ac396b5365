package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Pairs an identity with the callbacks of one terminal refresh: one checks that the source is
 * still current, one runs the refresh, and one applies a refreshed terminal status.
 */
class OrderTerminalRefreshSource(
    @JvmField val identity: Any,
    private val currentCheck: () -> Unit,
    private val terminalRefresh: suspend (Long) -> OrderLifecycleStatus?,
    private val terminalApply: (ShopDataScopeToken) -> Unit,
) {
    fun requireCurrent() = currentCheck()

    suspend fun refresh(orderId: Long): OrderLifecycleStatus? = terminalRefresh(orderId)

    fun apply(token: ShopDataScopeToken) = terminalApply(token)
}
