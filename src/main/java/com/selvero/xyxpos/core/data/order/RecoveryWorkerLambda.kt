/*
 * Runs one recovery pass over confirmed local mutation journals: it calls sink, requests the cache
 * worker, then, inside the execution gate's lifecycle, replays journals authorized for the
 * currently bound shop scope. Completion is judged by the journals left: for the bound shop if one
 * is bound, otherwise every key under the journal prefix. The given scope and any bound scope seen
 * are then merged into journal recovery as finished. The Boolean tells the caller whether to stop
 * or to back off and retry.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * Key prefix of saved journals in the key-value table, used to count journals of all shops.
 */
private const val JOURNAL_PREFIX = "confirmed_local_mutation:"

/**
 * 返回 true 表示恢复已完成；返回 false 表示需要退避后再重试。
 */
internal suspend fun recoveryWorkerLambda(database: CoreRoomDatabase, scope: ShopDataScopeToken, sink: () -> Unit): Boolean {
    sink()
    ConfirmedLocalMutation.cacheWorker.request(database, scope)
    // Gathers the given scope plus each bound scope seen, reported together after the gated block.
    val recoveryScopes = HashSet<ShopDataScopeToken>()
    var retryAfterBackoff = false
    while (true) {
        var idleScope: ShopDataScopeToken? = null
        val handledAnything = try {
            ConfirmedLocalMutation.executionGate.withLifecycle {
                recoveryScopes += scope
                var retryImmediately = false
                var complete = true
                while (true) {
                    sink()
                    // Journals are kept per shop under the bound scope; with no bound scope none
                    // of them can be replayed in this pass.
                    val activeScope = ShopDataScope.captureTokenOrNull()
                    if (activeScope != null) {
                        idleScope = activeScope
                        recoveryScopes += activeScope
                        ConfirmedLocalMutation.recover(
                            database = database,
                            authorize = { it == activeScope },
                        )
                    }
                    // Journals of other shops than the bound one wait until that shop is bound
                    // again; with no bound shop every saved journal still counts.
                    val saved = database.coreKeyValueDao().getByKeyPrefix(JOURNAL_PREFIX).size
                    if (activeScope == null) {
                        complete = saved == 0
                        break
                    }
                    val unrecovered = ConfirmedLocalMutation.journals(database, activeScope.shopId).size
                    complete = unrecovered == 0
                    break
                }
                ConfirmedLocalMutation.journalRecovery.mergeFinishedScopes(recoveryScopes)
                if (!complete && !retryImmediately) retryAfterBackoff = true
                !complete
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            retryAfterBackoff = true
            CoreLogger.e(
                "ConfirmedMutation",
                "recovery pass failed; retry after backoff shopId=${idleScope?.shopId} generation=${idleScope?.generation}",
                cause,
            )
            // A failed pass counts as unfinished; with retryAfterBackoff set, the function returns
            // false.
            true
        }
        sink()
        // Example: zero journals left makes complete true and handledAnything false, so the
        // function returns true.
        if (!handledAnything) return true
        if (retryAfterBackoff) return false
    }
}
