package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * The suspend lambda the application launches on the sync service's scope as its peer-presence
 * loop (OrderSyncTaskService.peerPresenceRefreshJob, id 3, the one constructed). arity and
 * completion are the compiled lambda's and take no part.
 */
class OrderTerminalStateSweepRunScheduled2<T>(
    @Suppress("unused") private val arity: Int,
    @Suppress("unused") private val completion: Continuation<Any?>?,
    private val id: Int,
) : suspend (CoroutineScope) -> T {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): T = when (id) {
        3 -> runPeerPresenceLoop()
        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    } as T
}

// Once the startup frame is shown, refreshes the presence of the manager's peers every minute
// (the interval of the sibling recovery loop) while a sync manager is running.
internal suspend fun runPeerPresenceLoop() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    while (true) {
        delay(60_000L)
        // A missing manager skips only this tick; the loop ends only by cancellation.
        val syncManager = OrderSyncTaskService.ensureManager() ?: continue
        try {
            OrderSyncTaskService.devicePresenceStep(syncManager)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("OrderSyncTaskService", "在线状态刷新失败", e)
        }
    }
}
