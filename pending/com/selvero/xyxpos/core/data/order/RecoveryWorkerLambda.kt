package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 返回 true 表示恢复已完成；返回 false 表示需要退避后再重试。
 */
internal suspend fun recoveryWorkerLambda(database: CoreRoomDatabase, scope: ShopDataScopeToken, sink: () -> Unit): Boolean {
    sink()
    ConfirmedLocalMutation.cacheWorker.request(database, scope)
    // Accumulates every scope touched across passes, starting with the requested one; merged even
    // when a pass is incomplete.
    val recoveryScopes = HashSet<ShopDataScopeToken>()
    var retryAfterBackoff = false
    while (true) {
        // Last scope worked on, used only to label a failed pass in the log.
        var idleScope: ShopDataScopeToken? = null
        val handledAnything = try {
            ConfirmedLocalMutation.executionGate.withLifecycle {
                recoveryScopes += scope
                var retryImmediately = false
                var complete = true
                while (true) {
                    sink()
                    val active = database.shopDataSessionDao().getActive()
                    val activeScope = active?.toScopeTokenOrNull()
                    // An active session without a usable scope moves from DRAINING to LOCKED; the
                    // expected generation and state leave a changed row untouched.
                    if (active != null && activeScope == null && active.syncDrainState == ShopSyncDrainStates.DRAINING) {
                        database.shopDataSessionDao().setSyncDrainState(
                            shopId = active.shopId,
                            expectedGeneration = active.sessionGeneration,
                            expectedState = ShopSyncDrainStates.DRAINING,
                            updatedState = ShopSyncDrainStates.LOCKED,
                        )
                    }
                    if (activeScope != null) {
                        idleScope = activeScope
                        recoveryScopes += activeScope
                        ConfirmedLocalMutation.recover(
                            database = database,
                            authorize = { it.sameGeneration(activeScope) },
                        )
                    }
                    val orderScopes = database.orderDao().getLocallyChangedOrderScopes()
                    // Orders from another shop or device, or a newer generation; with no active
                    // session every scope qualifies.
                    val laterOrderScopes = orderScopes.filter { orderScope ->
                        activeScope == null ||
                            orderScope.shopId != activeScope.shopId ||
                            orderScope.shopClientDeviceId != activeScope.deviceId ||
                            orderScope.shopSessionGeneration > activeScope.generation
                    }
                    for (orderScope in laterOrderScopes) {
                        // Scopes that cannot form a token are skipped but still force an immediate
                        // retry.
                        val laterScope = orderScope.toScopeTokenOrNull() ?: continue
                        idleScope = laterScope
                        recoveryScopes += laterScope
                        ConfirmedLocalMutation.recover(
                            database = database,
                            authorize = { it.sameGeneration(laterScope) },
                        )
                    }
                    if (activeScope == null) {
                        retryImmediately = laterOrderScopes.isNotEmpty()
                        complete = !retryImmediately && database.orderDao().countLocallyChangedOrders() == 0
                        break
                    }
                    val recovered = database.orderDao().countLocallyChangedOrders(
                        shopId = activeScope.shopId,
                        shopClientDeviceId = activeScope.deviceId,
                        shopSessionGeneration = activeScope.generation,
                    )
                    // Orders outside the active generation stay unrecovered: 5 changed with 3 in
                    // scope leaves 2, so the pass is incomplete.
                    val unrecovered = database.orderDao().countLocallyChangedOrders() - recovered
                    if (recovered > 0) sink()
                    retryImmediately = laterOrderScopes.isNotEmpty()
                    complete = unrecovered == 0 && !retryImmediately
                    break
                }
                ConfirmedLocalMutation.journalRecovery.mergeFinishedScopes(recoveryScopes)
                // Incomplete with nothing new to try waits for backoff instead of looping.
                if (!complete && !retryImmediately) retryAfterBackoff = true
                !complete
            }
        } catch (cause: CancellationException) {
            // Rethrown so cancellation stops the worker instead of being logged and retried.
            throw cause
        } catch (cause: Exception) {
            retryAfterBackoff = true
            CoreLogger.e(
                "ConfirmedMutation",
                "recovery pass failed; retry after backoff shopId=${idleScope?.shopId} generation=${idleScope?.generation}",
                cause,
            )
            // A failed pass counts as remaining work and, with backoff set, ends in false.
            true
        }
        sink()
        if (!handledAnything) return true
        // Loops straight back only when later scopes were found and no backoff was requested.
        if (retryAfterBackoff) return false
    }
}
