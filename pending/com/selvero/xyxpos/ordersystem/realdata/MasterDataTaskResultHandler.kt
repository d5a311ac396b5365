/*
 * Reacts to a single sync task result in four steps: it may record the task as done for the
 * current startup generation, may propagate the change to peers, local order data and settlement,
 * logs the result and then broadcasts it with stage task_result. refresh.validate() is called
 * again before each step, so if it throws, every later step is skipped. A failure inside
 * propagation goes to the failure action with a label and does not stop the logging or the
 * broadcast; only a CancellationException escapes.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.base.BaseActivityFailureAction
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.setting.SettingActivityAction
import com.selvero.xyxpos.sync.pickup.PickupSyncAction
import java.util.concurrent.CancellationException

// Handles each task result: records startup progress, propagates changes and reports the result.
internal class MasterDataTaskResultHandler(
    private val refresh: MasterDataRefreshOrigin,
    private val runIndependently: Boolean,
    private val runGeneration: Long,
    private val queuedRefresh: QueuedMasterDataRefresh,
    private val context: Context,
    private val callerTraceId: String?,
) : (RealDataSyncTaskResult) -> Unit {
    override fun invoke(result: RealDataSyncTaskResult) {
        refresh.validate()
        val task = result.task
        // Only successful results of a run that executes independently count toward startup
        // progress.
        if (runIndependently && result.success) {
            val startupProgress = MasterDataRefreshExecution.startupProgress
            synchronized(startupProgress) {
                refresh.validate()
                // The generation is compared under the lock, so a result from an older run cannot
                // be added to the set that belongs to a newer generation.
                if (runGeneration == startupProgress.lastMoveEventTimeStamp) {
                    @Suppress("UNCHECKED_CAST")
                    (startupProgress.yVelocityTracker as LinkedHashSet<RealDataSyncTask>).add(task)
                }
            }
        }
        run {
            // DINING_QUEUE_CONFIG never propagates, but its result is still logged and broadcast
            // below.
            if (task == RealDataSyncTask.DINING_QUEUE_CONFIG) {
                return@run
            }
            val scopeToken = refresh.request.token
            val refreshSettlement = SettingActivityAction(23)
            val peerSync = PickupSyncAction(refresh, 7, scopeToken)
            val notifyFailure = BaseActivityFailureAction(scopeToken, 27, result)
            // A failed result is still propagated when changed is true; only results that are both
            // failed and unchanged stop here.
            if (!result.success && !result.changed) {
                return@run
            }
            // EMPLOYEE propagates even when unchanged: success=true with changed=false runs peer
            // sync and the local import notice but skips settlement, which needs changed=true.
            if (result.changed || task == RealDataSyncTask.EMPLOYEE) {
                refresh.validate()
                try {
                    peerSync(task)
                } catch (e: Exception) {
                    // Rethrown so cancellation propagates instead of being reported as a peers
                    // failure; the same rule holds for the two blocks below.
                    if (e is CancellationException) {
                        throw e
                    }
                    notifyFailure("peers", e)
                }
                refresh.validate()
                try {
                    OrderSyncBridge.notifyMasterDataImported()
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        throw e
                    }
                    notifyFailure("local", e)
                }
                // Settlement is refreshed only for a changed task that is listed in
                // RealDataSyncSettlementImpactPolicy.settlementTasks.
                if (result.changed) {
                    val settlementGates = RealDataSyncSettlementImpactPolicy.settlementTasks
                    if (listOf(task).any(settlementGates::contains)) {
                        refresh.validate()
                        try {
                            refreshSettlement()
                        } catch (e: Exception) {
                            if (e is CancellationException) {
                                throw e
                            }
                            notifyFailure("settlement", e)
                        }
                    }
                }
            }
        }
        refresh.validate()
        CoreLogger.i(
            "RealDataSyncService",
            "real data task result task=${result.task.logName}, success=${result.success}, changed=${result.changed}, rows=${result.rowCount}, message=${result.message} source=$queuedRefresh",
        )
        MasterDataRefreshExecution.broadcast(
            context,
            queuedRefresh,
            callerTraceId,
            "task_result",
            BaseActivityExternalSyntheticLambda5(result, 21),
        )
    }
}
