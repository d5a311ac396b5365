package com.selvero.xyxpos.pos.diningqueue

import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

// The queue page's data watch (reloads on refresh requests and on changes of the queue and desk
// tables), which the shrinker had merged into PosApplicationOnCreate22Task.

internal suspend fun observeDiningQueue(scope: CoroutineScope, activity: DiningQueueActivity) {
    val refreshEvents = activity.refreshRequests
    val invalidationTracker = CoreDatabaseManager.database.invalidationTracker
    val dependencies = arrayOf(
        "dining_queue_ticket",
        "dining_queue_counter",
        "desk_info",
        "desk_model",
        "desk_area",
    )
    val observer = object : InvalidationTracker.Observer(dependencies) {
        // This only signals the loop. trySend never suspends, so Room's invalidation callback
        // is never blocked, and its result is ignored.
        override fun onInvalidated(tables: Set<String>) {
            activity.localChanges.trySend(Unit)
        }
    }
    var activeLoadJob: Job? = null
    try {
        // If registration fails, the loop still runs, but only explicit refresh requests
        // trigger loads.
        try {
            withContext(Dispatchers.IO) {
                invalidationTracker.addObserver(observer)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("DiningQueue", "排队数据监听登记失败", e)
        }
        scope.launch {
            activity.collectRefreshTriggers()
        }
        // This queues the initial load before the first select.
        refreshEvents.trySend(Unit)
        while (true) {
            // The result is true for a local table change and false for an explicit refresh
            // request.
            val localChanged = select<Boolean> {
                refreshEvents.onReceive { false }
                activity.localChanges.onReceive { true }
            }
            // Events that arrive without a token are dropped, not deferred.
            val token = activity.token ?: continue
            activity.load(token, localChanged)
            // A replay starts only for local changes, and only when no earlier replay is still
            // active.
            if (localChanged && activeLoadJob?.isActive != true) {
                activeLoadJob = scope.launchIsolated {
                    DiningQueueActivity.silentReplayActiveTables(activity, token)
                }
            }
        }
    } finally {
        // The finally block removes the observer on cancellation too, even when addObserver
        // had failed.
        invalidationTracker.removeObserver(observer)
    }
}
