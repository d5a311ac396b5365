/*
 * Holds shared state for post-route tasks: an IO scope whose supervisor job keeps one failed child
 * from cancelling others, a generation counter, a lock object and the current job.
 */
package com.selvero.xyxpos.ordersystem.device

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicLong

object DeviceAssignmentPostRouteCoordinator {
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceAssignmentPostRouteCoordinator")
    )
    internal val generation = AtomicLong(0L)
    internal val taskLock = Any()
    internal var taskJob: Job? = null
}
