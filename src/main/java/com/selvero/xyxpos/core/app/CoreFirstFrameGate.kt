package com.selvero.xyxpos.core.app

import kotlinx.coroutines.CompletableDeferred

/**
 * Startup work waits here until the UI has drawn: [firstFrameRendered] completes with the first
 * frame of any page, [startupDestinationFrameRendered] with the first frame of a page that marks
 * itself as the startup destination. Both complete once and stay completed.
 */
object CoreFirstFrameGate {

    val firstFrameRendered = CompletableDeferred<Unit>()

    val startupDestinationFrameRendered = CompletableDeferred<Unit>()

    fun markFirstFrameRendered(startupDestination: Boolean) {
        firstFrameRendered.complete(Unit)
        if (startupDestination) {
            startupDestinationFrameRendered.complete(Unit)
        }
    }

    suspend fun awaitStartupDestinationFrame() {
        startupDestinationFrameRendered.await()
    }
}
