package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Warm-up runners of the cache coordinator.
 */
object Logger {
    /**
     * Runs [block] for a shop scope in [scope]; a new request replaces the one still running, so
     * only the latest shop is warmed.
     */
    class Builder(
        private val scope: CoroutineScope,
        private val block: suspend (ShopDataScopeToken) -> Unit,
    ) {
        private var running: Job? = null

        @Synchronized
        fun request(token: ShopDataScopeToken): Job {
            running?.cancel()
            return scope.launch { block(token) }.also { running = it }
        }
    }
}
