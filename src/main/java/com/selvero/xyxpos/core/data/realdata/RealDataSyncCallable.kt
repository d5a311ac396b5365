/*
 * Runs a batch of real-data sync tasks on the calling thread and returns a timed summary. call()
 * checks the scope token, drops repeated tasks, and then blocks until executeRealDataSyncTasks has
 * run every task, passing the per-task callbacks through.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.Callable

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.runBlocking

class RealDataSyncCallable internal constructor(
    private val builder: Logger.Builder,
    private val token: ShopDataScopeToken,
    private val tasks: List<RealDataSyncTask>,
    private val taskCallback: (RealDataSyncTask) -> Unit,
    private val finishCallback: (RealDataSyncTaskResult) -> Unit
) : Callable<RealDataSyncSummary> {
    @Throws(Exception::class)
    override fun call(): RealDataSyncSummary {
        // Fails before any task starts if the token's scope is stale.
        builder.validateScope(token)
        // Each task runs once, in the order it was first requested.
        val stableTasks: List<RealDataSyncTask> = tasks.distinct()
        val startedAt = System.currentTimeMillis()
        val results = runBlocking(EmptyCoroutineContext) {
            executeRealDataSyncTasks(stableTasks, builder, token, taskCallback, finishCallback)
        }
        return RealDataSyncSummary(startedAt, results)
    }
}
