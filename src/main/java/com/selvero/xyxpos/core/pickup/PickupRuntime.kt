/*
 * Keeps process-wide pickup state in a singleton. publish replaces the snapshot that collectors
 * observe, and called filters incoming calls before sending them on calls. This object only stores
 * the three nullable suspend hooks and never calls them.
 */
package com.selvero.xyxpos.core.pickup

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object PickupRuntime {
    private val state = MutableStateFlow(PickupSnapshot())
    /**
     * With no replay, tryEmit succeeds without suspending while fewer than 32 values wait on slow
     * collectors.
     */
    private val events = MutableSharedFlow<PickupCall>(
        extraBufferCapacity = 32,
    )
    internal val screen = MutableStateFlow<PickupLocalScreen?>(null)
    /**
     * Maps shop:id keys to their accept time in insertion order, so the first key is the oldest.
     */
    private val recentCalls = LinkedHashMap<String, Long>()

    val snapshot: StateFlow<PickupSnapshot> = state.asStateFlow()
    val calls: SharedFlow<PickupCall> = events.asSharedFlow()
    val localScreen: StateFlow<PickupLocalScreen?> = screen.asStateFlow()

    @Volatile
    var saveScreens: (suspend (List<PickupScreenConfig>) -> Unit)? = null

    @Volatile
    var saveAutoCallRule: (suspend (String) -> Unit)? = null

    @Volatile
    var refresh: (suspend () -> Unit)? = null

    fun publish(value: PickupSnapshot) {
        state.value = value
    }

    @Synchronized
    fun called(call: PickupCall) {
        val now = System.currentTimeMillis()
        // Expiry runs first. A key accepted at 0 is skipped at 20,000 but plays again at 31,000.
        recentCalls.entries.removeAll { now - it.value > 30_000L }
        val key = "${call.shopId}:${call.id}"
        // Uses the captured token's shop id and falls back to the last published snapshot.
        val currentShopId = ShopDataScope.captureTokenOrNull()?.shopId ?: state.value.shopId
        if (!PickupPolicy.canPlay(call, currentShopId, now) || recentCalls.containsKey(key)) return
        recentCalls[key] = now
        // Only one key is added per call, so removing the oldest keeps the size at 512 or below.
        if (recentCalls.size > 512) recentCalls.remove(recentCalls.keys.first())
        // The key is recorded before the emit, so a dropped call still blocks repeats for 30
        // seconds.
        if (!events.tryEmit(call)) CoreLogger.w("PickupRuntime", "实时叫号队列已满，未展示 call=$call")
    }
}
