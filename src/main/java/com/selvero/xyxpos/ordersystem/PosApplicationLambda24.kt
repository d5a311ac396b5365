/*
 * Runs one of several no-argument actions chosen by classId, each reading the captured Long as a
 * user generation, a duration or a revision. The actions reset desk-status reporting, log a commit
 * duration, require an access-token revision, reset the order-table cache, or clear the order
 * report queue. The secondary constructor always selects kind 3. Any classId outside 0 to 3 falls
 * into the queue-clearing branch.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.order.LocalTableOrderSnapshot
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.OrderUtil

// One Function0 shared by several callbacks over a captured Long; [classId] selects which one runs.
class PosApplicationLambda24(val classId: Int, val value: Long) : Function0<Any?> {

    constructor(value: Long, snapshot: LocalTableOrderSnapshot) : this(3, value)

    override fun invoke(): Any {
        when (classId) {
            0 -> {
                val currentUserGeneration = value
                val queue = DeskStatusReportQueue
                // The round budget is cleared under its own lock on every call, before the
                // generation is looked at.
                synchronized(queue.roundBudget) {
                    queue.roundBudget.map.clear()
                }
                // A generation of 0 or below empties the pending tasks and schedules nothing. For
                // example, 0 gives an empty list, while 5 calls scheduleProcess.
                if (currentUserGeneration <= 0L) {
                    queue._pendingTasks.value = emptyList()
                    return Unit
                }
                DeskStatusReportQueue.scheduleProcess()
                return Unit
            }
            1 -> {
                val totalMillis = value
                // If there is no current log store, the event is dropped.
                CoreErrorLogStore.current()?.event("mutation.formal_commit.end", "costMs=$totalMillis")
                return Unit
            }
            2 -> {
                val currentRevision = value
                CorePreferenceCache.requireAccessTokenRevision(currentRevision)
                return Unit
            }
            3 -> {
                val currentRevision = value
                synchronized(OrderUtil.cacheLock) {
                    // The reset and the flag are set while holding the same lock, so code that
                    // also takes cacheLock never sees the flag set before the reset.
                    OrderUtil.resetCacheLocked(currentRevision)
                    OrderUtil.tableSnapshotCacheInitialized =
                         true
                }
                return Unit
            }
            else -> {
                val nextUserGeneration = value
                val queue = OrderReportQueue
                // If the queue cannot be cleared, this throws IllegalStateException with the given
                // message.
                check(queue.clearForDeviceUnbind(nextUserGeneration)) { "fresh activation failed to clear current order report queue" }
                return Unit
            }
        }
    }
}
