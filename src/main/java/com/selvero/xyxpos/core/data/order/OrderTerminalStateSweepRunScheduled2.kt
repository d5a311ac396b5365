package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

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

// Once the startup frame is shown, runs the first commit's sync sweep loop
// (OrderTerminalStateSweep.runSweepLoop): every 5 s a device heartbeat to each business peer
// (with the host's online snapshot), and every 15 s the role recovery, business publication,
// reset and peer-discovery steps. The loop ends only by cancellation.
internal suspend fun runPeerPresenceLoop() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    OrderTerminalStateSweep.runSweepLoop()
}
