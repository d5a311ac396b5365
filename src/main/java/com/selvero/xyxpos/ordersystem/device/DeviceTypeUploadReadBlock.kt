package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.realdata.RealDataSyncSummary
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.requestManualStoreTasks
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * The body of one queued master-data refresh run (MasterDataRefreshExecution.submit): the tasks
 * go through the sync request path (as the manual store sync does, requests always go that way),
 * each finished task is counted toward the current startup generation when the run is a startup
 * one and broadcast as a "task_result", and the run's result is published once through
 * [finished]. The run's origin is checked before and after every step.
 */
internal class DeviceTypeUploadReadBlock(
    private val context: Context,
    private val source: QueuedMasterDataRefresh,
    private val tasks: List<RealDataSyncTask>,
    private val trigger: String?,
    private val rawWork: String,
    private val finished: AtomicBoolean,
) : suspend (CoroutineScope) -> Unit {
    constructor(
        context: Context,
        source: QueuedMasterDataRefresh,
        tasks: List<RealDataSyncTask>,
        trigger: String?,
        rawWork: String,
        finished: AtomicBoolean,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(context, source, tasks, trigger, rawWork, finished)

    override suspend fun invoke(scope: CoroutineScope) {
        val origin = source.restore(coroutineContext)
        val startedAt = System.currentTimeMillis()
        val progress = MasterDataRefreshExecution.startupProgress
        // A startup run opens a new generation; results of older runs no longer count.
        val generation = if (trigger in MasterDataRefreshExecution.startupTriggers) {
            synchronized(progress) {
                progress.lastMoveEventTimeStamp += 1
                (progress.yVelocityTracker as LinkedHashSet<*>).clear()
                progress.lastMoveEventTimeStamp
            }
        } else {
            null
        }
        CoreLogger.i("RealDataSyncService", "real data sync start source=$source trigger=$trigger tasks=$tasks work=$rawWork")
        val results = mutableListOf<RealDataSyncTaskResult>()
        if (tasks.isNotEmpty()) {
            OrderSyncTaskService.requestManualStoreTasks(
                tasks,
                false,
                origin.request.withExecutionValidation(origin::validate),
            ) { item ->
                val task = item.task ?: return@requestManualStoreTasks
                origin.validate()
                val result = RealDataSyncTaskResult(
                    task,
                    item.status == StoreConfigurationSyncStatus.SUCCEEDED,
                    message = item.status.name,
                )
                results += result
                if (generation != null && result.success) {
                    synchronized(progress) {
                        if (progress.lastMoveEventTimeStamp == generation) {
                            @Suppress("UNCHECKED_CAST")
                            (progress.yVelocityTracker as LinkedHashSet<RealDataSyncTask>).add(task)
                        }
                    }
                }
                MasterDataRefreshExecution.broadcast(context, source, trigger, "task_result") {
                    BaseActivityExternalSyntheticLambda5(result, 21).invoke(this)
                    putExtra("extra_status", item.status.name)
                }
            }
        }
        origin.validate()
        val summary = RealDataSyncSummary(startedAt, results)
        val success = summary.success && results.size == tasks.size
        CoreLogger.i("RealDataSyncService", "real data sync summary source=$source summary=$summary")
        MasterDataRefreshExecution.submitComplete(
            finished,
            context,
            source,
            trigger,
            success,
            if (success) "" else context.getString(com.selvero.xyxpos.ordersystem.advertisement.R.string.activation_sync_failed_message),
        )
    }
}
