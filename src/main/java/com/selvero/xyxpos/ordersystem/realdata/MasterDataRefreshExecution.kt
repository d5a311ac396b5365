/*
 * Runs master data refreshes on a shared IO coroutine scope and reports their progress to the app
 * through REAL_DATA_SYNC broadcasts. submit validates the source, cancels obsolete work for the
 * same identity and launches the run with callbacks that share one finished flag. submitComplete
 * uses that flag, so finishRun sends the finished broadcast at most once per flag. broadcast
 * carries intermediate stages such as task_result, while MasterDataTaskResultHandler reads and
 * writes startupProgress under its lock.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.ad.ui.AdMainScreenKtAction
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadReadBlock
import com.selvero.xyxpos.sync.message.BusinessMessageManagerCompletionAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object MasterDataRefreshExecution {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and the other
     * refreshes running in it.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("MasterDataRefreshExecution"),
    )

    val executions = Logger(scope)

    val diningQueueRefresh = Logger(scope)

    // Holds the current startup generation and the tasks completed within it.
    val startupProgress = VelocityTracker()

    val startupTriggers = setOf(
        "app_start",
        "role_promotion",
        "activation",
        "device_assignment",
        "role_aware_recovery",
    )

    internal fun broadcast(
        context: Context,
        queuedRefresh: QueuedMasterDataRefresh,
        callerTraceId: String?,
        stage: String,
        block: Intent.() -> Unit,
    ) {
        context.sendBroadcast(
            Intent("com.selvero.xyxpos.action.REAL_DATA_SYNC")
                .apply {
                    // setPackage limits delivery to receivers in this app's own package.
                    setPackage(context.packageName)
                    queuedRefresh.writeTo(this)
                    putExtra("extra_trigger", callerTraceId)
                    putExtra("extra_stage", stage)
                    // block runs after the common extras, so it can add task details or overwrite
                    // any of them.
                    block()
                },
        )
    }

    internal fun finishRun(
        context: Context,
        source: QueuedMasterDataRefresh,
        trigger: String?,
        success: Boolean,
        message: String,
    ) {
        CoreLogger.i(
            "RealDataSyncService",
            "real data sync finish source=$source success=$success message=$message",
        )
        context.sendBroadcast(
            Intent("com.selvero.xyxpos.action.REAL_DATA_SYNC").apply {
                setPackage(context.packageName)
                source.writeTo(this)
                putExtra("extra_trigger", trigger)
                // Marks the final broadcast of a run; only this stage carries the success and
                // message extras. Its status has no task name: a waiting request
                // (ManualStoreConfigurationSync.awaitHostRefresh) gives it to every task still pending.
                putExtra("extra_stage", "finished")
                putExtra("extra_success", success)
                // The status name follows success: true gives SUCCEEDED, false gives FAILED.
                putExtra("extra_status", (if (success) StoreConfigurationSyncStatus.SUCCEEDED else StoreConfigurationSyncStatus.FAILED).name)
                putExtra("extra_message", message)
            },
        )
    }

    internal fun submit(
        context: Context,
        source: QueuedMasterDataRefresh,
        remainingTasks: List<RealDataSyncTask>,
        trigger: String?,
        rawWork: String,
    ) {
        source.restore(EmptyCoroutineContext).validate()
        // Copies the list so later changes to the caller's list do not reach the launched work.
        val tasks = remainingTasks.toList()
        val finished = AtomicBoolean()
        // The failure text is resolved once before launch, so every callback receives the same
        // string.
        val failedMessage = context.getString(R.string.activation_sync_failed_message)
        executions.cancelObsolete(source.identity) { source.restore(EmptyCoroutineContext).validate() }
        // The same finished flag is handed to both actions and the read block, so they share one
        // record of whether this run's result has been published.
        executions.launchObserved(
            source.requestId,
            source.identity,
            { source.restore(EmptyCoroutineContext).validate() },
            AdMainScreenKtAction(source, rawWork, failedMessage, finished, context, trigger, 3),
            BusinessMessageManagerCompletionAction(finished, source, rawWork, failedMessage, context, trigger, 2),
            DeviceTypeUploadReadBlock(context, source, tasks, trigger, rawWork, finished, null),
        )
        source.restore(EmptyCoroutineContext).validate()
    }

    // Publishes the final result only once per run.
    internal fun submitComplete(
        finished: AtomicBoolean,
        context: Context,
        source: QueuedMasterDataRefresh,
        trigger: String?,
        success: Boolean,
        message: String,
    ) {
        // compareAndSet lets only the first caller through: after a success report, a later
        // failure report for the same flag is dropped, and the reverse also holds.
        if (finished.compareAndSet(false, true)) {
            finishRun(context, source, trigger, success, message)
        }
    }
}
