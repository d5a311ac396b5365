package com.selvero.xyxpos.ordersystem.device

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicLong

object DeviceAssignmentPostRouteCoordinator {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other tasks.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("DeviceAssignmentPostRouteCoordinator")
    )
    private val generation = AtomicLong(0L)
    private val taskLock = Any()
    private var taskJob: Job? = null
}
