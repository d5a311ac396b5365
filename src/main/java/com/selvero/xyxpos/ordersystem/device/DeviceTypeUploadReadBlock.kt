package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.base.BaseActivityExternalSyntheticLambda5
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.Logger
import com.selvero.xyxpos.core.data.realdata.RealDataSyncCallable
import com.selvero.xyxpos.core.data.realdata.RealDataSyncSummary
import com.selvero.xyxpos.core.data.realdata.priority
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshExecution
import com.selvero.xyxpos.ordersystem.realdata.QueuedMasterDataRefresh
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncSettlementImpactPolicy
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.requestManualStoreTasks
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * The body of one queued master-data refresh run (MasterDataRefreshExecution.submit): the host
 * and an ad display download the tasks from the backend (RealDataSyncCallable, each start broadcast
 * as "task_started"), a replica sends them through the sync request path; each finished task is counted toward the current startup generation when the run is a startup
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
        val onResult = { result: RealDataSyncTaskResult, status: StoreConfigurationSyncStatus ->
            origin.validate()
            val task = result.task
            results += result
            if (generation != null && result.success) {
                synchronized(progress) {
                    if (progress.lastMoveEventTimeStamp == generation) {
                        @Suppress("UNCHECKED_CAST")
                        (progress.yVelocityTracker as LinkedHashSet<RealDataSyncTask>).add(task)
                    }
                }
            }
            // As the first commit's MasterDataTaskResultHandler: the dining-queue config and a failed
            // task without a change propagate nothing; EMPLOYEE propagates even unchanged; a changed
            // settlement task (RealDataSyncSettlementImpactPolicy) also refreshes the settlement
            // config. Each step's failure is logged and does not stop the next.
            if (task != RealDataSyncTask.DINING_QUEUE_CONFIG && (result.success || result.changed) &&
                (result.changed || task == RealDataSyncTask.EMPLOYEE)
            ) {
                runResultStep("local", result) { OrderSyncBridge.notifyMasterDataImported() }
                if (result.changed && task in RealDataSyncSettlementImpactPolicy.settlementTasks) {
                    origin.validate()
                    runResultStep("settlement", result) { OrderSyncBridge.notifySettlementConfigChanged() }
                }
            }
            MasterDataRefreshExecution.broadcast(context, source, trigger, "task_result") {
                BaseActivityExternalSyntheticLambda5(result, 21).invoke(this)
                putExtra("extra_status", status.name)
            }
        }
        // The host, and an ad display (it runs independently of any master), download the master
        // data from the backend themselves; an empty task list there means every task this device
        // keeps. A replica asks its master.
        val runsLocally = source.isHost || source.deviceType == SyncDeviceType.AD_DISPLAY
        val runTasks = if (runsLocally && tasks.isEmpty()) {
            if (source.deviceType == SyncDeviceType.AD_DISPLAY) listOf(RealDataSyncTask.AD_SETTING) else priority
        } else {
            tasks
        }
        if (runsLocally && runTasks.isNotEmpty()) {
            RealDataSyncCallable(
                Logger.Builder(printer = origin::validate),
                source.token,
                runTasks,
                { task ->
                    MasterDataRefreshExecution.broadcast(context, source, trigger, "task_started") {
                        putExtra("extra_task_name", task.name)
                    }
                },
                { result ->
                    onResult(result, if (result.success) StoreConfigurationSyncStatus.SUCCEEDED else StoreConfigurationSyncStatus.FAILED)
                },
            ).call()
        } else if (runTasks.isNotEmpty()) {
            OrderSyncTaskService.requestManualStoreTasks(
                runTasks,
                false,
                origin.request.withExecutionValidation(origin::validate),
            ) { item ->
                val task = item.task ?: return@requestManualStoreTasks
                onResult(
                    RealDataSyncTaskResult(
                        task,
                        item.status == StoreConfigurationSyncStatus.SUCCEEDED,
                        message = item.status.name,
                    ),
                    item.status,
                )
            }
        }
        origin.validate()
        val summary = RealDataSyncSummary(startedAt, results)
        val success = summary.success && results.size == runTasks.size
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

    /** One propagation step of a task result; a failure other than cancellation is only logged. */
    private inline fun runResultStep(step: String, result: RealDataSyncTaskResult, body: () -> Unit) {
        try {
            body()
        } catch (e: Exception) {
            if (e is java.util.concurrent.CancellationException) throw e
            CoreLogger.e("RealDataSyncService", "单项主数据发布失败 step=$step token=${source.token} result=$result", e)
        }
    }
}
