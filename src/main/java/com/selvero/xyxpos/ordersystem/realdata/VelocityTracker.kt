package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

/**
 * Progress of the current startup master-data refresh (project code the shrinker had merged into
 * Compose's VelocityTracker): the generation of the startup run ([lastMoveEventTimeStamp]) and the
 * tasks that succeeded within it ([yVelocityTracker], a LinkedHashSet of RealDataSyncTask).
 * Readers and writers hold this object's monitor.
 */
class VelocityTracker {
    var lastMoveEventTimeStamp: Long = 0L

    val yVelocityTracker: Any = LinkedHashSet<RealDataSyncTask>()
}
