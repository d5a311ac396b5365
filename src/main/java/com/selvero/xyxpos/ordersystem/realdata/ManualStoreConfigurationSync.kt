/*
 * Runs a manual store configuration sync for a caller and reports each item's progress through a
 * suspend callback. run captures the published device-control role into a MasterDataRefreshOrigin.
 * runManualStoreRequest then chooses the items that apply to this device type, marks the rest
 * NOT_APPLICABLE, and passes the remainder to OrderSyncTaskService.requestManualStoreTasks with
 * the origin's validate attached. validate is called again around most steps, so whatever it
 * throws stops the work at that point. enqueueCaptured and awaitHostRefresh queue
 * RealDataSyncService work and collect its broadcast results keyed by a random request id, while
 * requestHostAdvertisements separately asks for an advertisement refresh.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.JobIntentService
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweep
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.requestAdvertisementRefreshTask
import com.selvero.xyxpos.sync.order.requestManualStoreTasks
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object ManualStoreConfigurationSync {
    /**
     * Limit of 240 seconds, applied to one item in runItem and to the whole broadcast wait in
     * awaitHostRefresh.
     */
    private const val TIMEOUT_MS = 240_000L

    /**
     * Snapshots the current device-control request and its published role. check throws
     * IllegalStateException when no role is published, the role is not ready, or isHost is null,
     * and the new origin is validated once before it is returned.
     */
    internal fun capture(
        execution: CoroutineContext
    ): MasterDataRefreshOrigin {
        val request = OrderSyncTaskService.captureDeviceControlRequest(null)
        val token = request.token
        val role = request.readPublishedRole()

        check(role != null) { "主数据刷新角色尚未发布 token=$token" }
        check(role.ready && role.localProfile.isHost != null) { "主数据刷新角色尚未确认 token=$token role=$role" }
        return MasterDataRefreshOrigin(request, role, execution).also { it.validate() }
    }

    suspend fun run(
        context: Context,
        requestedItems: Set<RealDataSyncTask?>?,
        callerContext: CoroutineContext,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    ) {
        // Capture happens before coroutineScope, so a missing or unconfirmed role fails the caller
        // before any progress is reported.
        val origin = capture(callerContext)
        coroutineScope {
            runManualStoreRequest(origin, requestedItems, onProgress, context)
        }
    }

    // A null selection means every item; a null entry stands for the roles item.
    private suspend fun runManualStoreRequest(
        origin: MasterDataRefreshOrigin,
        requestedItems: Set<RealDataSyncTask?>?,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
        context: Context
    ) {
        val request = origin.request
        val role = origin.role
        // AD_DISPLAY devices only ever run AD_SETTING, and all other devices use manualStoreTasks.
        val isAdDisplay = role.localProfile.deviceType == SyncDeviceType.AD_DISPLAY
        val applicableTasks = if (isAdDisplay) {
            listOf(RealDataSyncTask.AD_SETTING)
        } else {
            RealDataSyncTask.manualStoreTasks
        }
        // requestedItems only filters, so the order of the applicable list is kept. For example,
        // on an AD_DISPLAY device a request of {AD_SETTING, null} gives tasks [AD_SETTING],
        // listStorPrinters true and includeRoles false.
        val tasks = applicableTasks
            .filter { requestedItems == null || it in requestedItems }
        // True when every item is requested (null set) or when the set holds the null roles entry.
        val listStorPrinters = requestedItems == null || null in requestedItems
        // The roles item is never requested from an AD_DISPLAY device.
        val includeRoles = listStorPrinters && !isAdDisplay
        // The local host refresh path is not taken; requests always go through the sync request path.
        val refreshLocally = false
        // On ad displays, each requested manual store item outside applicableTasks, plus the roles
        // entry when it was asked for, gets NOT_APPLICABLE at once, so the caller sees a final
        // state for them.
        if (isAdDisplay) {
            RealDataSyncTask.manualStoreTasks
                .filterNot { it in applicableTasks }
                .filter { requestedItems == null || it in requestedItems }
                .forEach { onProgress(StoreConfigurationSyncProgress(it, StoreConfigurationSyncStatus.NOT_APPLICABLE)) }
            if (listStorPrinters) {
                onProgress(StoreConfigurationSyncProgress(null, StoreConfigurationSyncStatus.NOT_APPLICABLE))
            }
        }
        // coroutineScope makes this call wait for any child it launches before returning.
        coroutineScope {
            if (refreshLocally && includeRoles) {
                launch { refreshLocallyFor(origin, onProgress) }
            }
            try {
                if (refreshLocally) {
                    if (tasks.isEmpty()) return@coroutineScope
                    awaitHostRefresh(context, tasks, origin::validate, onProgress) { requestId ->
                        enqueueCaptured(context, tasks, "serving_master", origin, requestId)
                    }
                    return@coroutineScope
                }
                // When there is neither a task nor roles to send, nothing is requested and no
                // progress is reported.
                if (tasks.isEmpty() && !includeRoles) return@coroutineScope
                // The request carries origin::validate so the sync path can recheck the captured
                // role while it runs.
                val requestWithValidation = request.withExecutionValidation(origin::validate)
                // Everything about to be sent is marked RUNNING first, with the null task standing
                // for roles. Final statuses arrive later through the progress lambda.
                tasks.forEach { onProgress(StoreConfigurationSyncProgress(it, StoreConfigurationSyncStatus.RUNNING)) }
                if (includeRoles) {
                    onProgress(StoreConfigurationSyncProgress(null, StoreConfigurationSyncStatus.RUNNING))
                }
                OrderSyncTaskService.requestManualStoreTasks(
                    tasks,
                    includeRoles,
                    requestWithValidation
                ) { progress -> onProgress(progress) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the caller's scope still sees it instead of a logged
                // failure.
                throw e
            } catch (e: Exception) {
                // Any other failure is only logged with the token, so items already marked RUNNING
                // get no final status from here.
                CoreLogger.e("ManualStoreConfigurationSync", "手动同步资料请求失败 token=${request.token}", e)
            }
        }
    }

    // Refreshes the role permissions on this device itself (the roles item), as the master does for
    // a replica's request; only a refresh that succeeded counts.
    private suspend fun refreshLocallyFor(
        origin: MasterDataRefreshOrigin,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    ) {
        runItem(origin, onProgress) {
            val payload = withContext(Dispatchers.IO) {
                RolePermissionCommands.execute(JSONObject().put("refresh", true), origin.request.token, origin::validate)
            }
            if (payload.optBoolean("refreshSucceeded")) StoreConfigurationSyncStatus.SUCCEEDED else StoreConfigurationSyncStatus.FAILED
        }
    }

    /**
     * Reports RUNNING, validates, then runs the block within TIMEOUT_MS. A timeout becomes
     * TIMED_OUT, any other non-cancellation exception is logged and becomes FAILED, and
     * cancellation propagates.
     */
    private suspend fun runItem(
        origin: MasterDataRefreshOrigin,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
        runBusiness: suspend () -> StoreConfigurationSyncStatus?
    ) {
        var task: RealDataSyncTask? = null
        onProgress(StoreConfigurationSyncProgress(task, StoreConfigurationSyncStatus.RUNNING))
        val status = try {
            origin.validate()
            // A block that returns null is treated like a timeout: for example, null yields
            // TIMED_OUT.
            withTimeoutOrNull(TIMEOUT_MS) { runBusiness() } ?: StoreConfigurationSyncStatus.TIMED_OUT
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e("ManualStoreConfigurationSync", "手动同步单项失败 task=$task token=${origin.request.token}", error)
            StoreConfigurationSyncStatus.FAILED
        }
        // This validate sits outside the try, so if it throws, the exception leaves runItem and
        // the final status is not reported.
        origin.validate()
        onProgress(StoreConfigurationSyncProgress(task, status))
    }

    /**
     * Validates the origin between steps and captures a refresh through RxJavaPlugins.capture for
     * this origin and requestId. On a host it may start recovery work, and it then queues
     * RealDataSyncService through JobIntentService. Returns true only when both the enqueue and
     * the validate after it pass.
     */
    internal fun enqueueCaptured(
        context: Context,
        tasks: List<RealDataSyncTask>,
        trigger: String?,
        origin: MasterDataRefreshOrigin,
        requestId: String
    ): Boolean {
        origin.validate()
        // toList makes a new list, so later changes to the caller's list do not affect what is
        // sent.
        val taskList = tasks.toList()
        val applicationContext = context.applicationContext
        origin.validate()
        val refresh = RxJavaPlugins.capture(origin, requestId)
        val token = refresh.token
        val isHost = refresh.isHost
        // Business-time recovery runs only on a host, and only when the trigger is a recovery
        // trigger, the task list is empty, or the list includes SHOP_SETTING or
        // SHOP_CONFIGURATION. With a non-recovery trigger, tasks [SHOP_SETTING] still launch it,
        // but a list without either item does not.
        if (isHost && (trigger in RealDataSyncService.orderRecoveryTriggers || taskList.isEmpty() ||
                RealDataSyncTask.SHOP_SETTING in taskList || RealDataSyncTask.SHOP_CONFIGURATION in taskList)
        ) {
            RealDataSyncService.businessTimeRecovery.launch(
                "business_time",
                refresh.identity,
                { refresh.validate() },
                { refresh.isCurrent() },
                { refresh.recoverBusinessTime(taskList) }
            )
        }
        // The terminal-state sweep and serving recovery need both a host and a recovery trigger.
        // The recovery reason is the trigger prefixed with "serving_master:".
        if (isHost && trigger in RealDataSyncService.orderRecoveryTriggers) {
            OrderTerminalStateSweep.start(token)
            BackendOpenOrderRecoveryCoordinator.requestServingRecovery(token, "serving_master:$trigger")
        }
        origin.validate()
        val intent = Intent(applicationContext, RealDataSyncService::class.java)
        refresh.writeTo(intent)
        intent.putExtra("extra_trigger", trigger)
        // Tasks are sent as enum names so they fit a string array list extra.
        intent.putStringArrayListExtra("extra_task_names", ArrayList(taskList.map { it.name }))
        return try {
            JobIntentService.enqueueWork(applicationContext, RealDataSyncService::class.java, 5395268, intent)
            // If this validate throws, the work is already queued but the catch below still
            // returns false.
            origin.validate()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "RealDataSyncService",
                "start real data sync service failed trigger=$trigger tasks=$tasks source=$refresh",
                e
            )
            false
        }
    }

    /**
     * Registers a non-exported receiver for REAL_DATA_SYNC broadcasts, sends the request under a
     * fresh UUID, and reports each pending task as matching broadcasts arrive. Any tasks still
     * pending at the end get the status that ended the wait.
     */
    internal suspend fun awaitHostRefresh(
        context: Context,
        tasks: List<RealDataSyncTask>,
        validate: () -> Unit,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
        sendRequest: (String) -> Unit
    ) {
        val requestId = UUID.randomUUID().toString()
        // The channel is UNLIMITED so trySend from onReceive, which cannot suspend, never fails
        // for lack of capacity.
        val updates = Channel<Intent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Only broadcasts that answer this request are forwarded.
                if (intent.getStringExtra("extra_request_id") == requestId) {
                    updates.trySend(intent)
                }
            }
        }
        // Registration comes before sendRequest so a reply broadcast sent right away is not
        // missed.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("com.selvero.xyxpos.action.REAL_DATA_SYNC"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Keyed by enum name to match the extra_task_name extra.
        val pending = tasks.associateBy { it.name }.toMutableMap()
        try {
            sendRequest(requestId)
            val status = withTimeoutOrNull(TIMEOUT_MS) {
                // Reports each finished task until nothing is pending or the service signals its end.
                for (update in updates) {
                    validate()
                    // Broadcasts without a status are skipped. An unknown status name makes
                    // valueOf throw, and that exception leaves the call after the finally block
                    // runs.
                    val reported = update.getStringExtra("extra_status")
                        ?.let { StoreConfigurationSyncStatus.valueOf(it) } ?: continue
                    // A status without a task name ends the wait and applies to every task still
                    // pending. For example, with tasks [A, B], A reported SUCCEEDED, then a
                    // nameless FAILED, B is reported FAILED.
                    val taskName = update.getStringExtra("extra_task_name") ?: return@withTimeoutOrNull reported
                    // Unknown names, and names already reported, are ignored.
                    val task = pending.remove(taskName) ?: continue
                    onProgress(StoreConfigurationSyncProgress(task, reported))
                    // Removing the last pending task returns its status, and since pending is then
                    // empty, the loop below reports nothing more.
                    if (pending.isEmpty()) return@withTimeoutOrNull reported
                }
                // A null result from the block is turned into TIMED_OUT, the same as a real
                // timeout.
                null
            } ?: StoreConfigurationSyncStatus.TIMED_OUT
            validate()
            pending.values.forEach { onProgress(StoreConfigurationSyncProgress(it, status)) }
        } finally {
            // The finally block unregisters the receiver and closes the channel even on failure or
            // cancellation.
            context.unregisterReceiver(receiver)
            updates.close()
        }
    }

    /**
     * Returns the empty dispatch result when there is no sync manager or no control request
     * context. Otherwise it runs the block from requestAdvertisementRefreshTask on Dispatchers.IO
     * and copies messageId and the target, success and failed lists into the core result type.
     */
    suspend fun requestHostAdvertisements(): CoreBusinessMessageDispatchResult {
        val syncManager = OrderSyncTaskService.syncManager
        val result: BusinessMessageDispatchResult = if (syncManager == null) {
            OrderSyncTaskService.emptyBusinessMessageDispatchResult()
        } else {
            val request = OrderSyncTaskService.controlRequestContext(syncManager)
            if (request == null) {
                OrderSyncTaskService.emptyBusinessMessageDispatchResult()
            } else {
                withContext(Dispatchers.IO, requestAdvertisementRefreshTask(request, syncManager))
            }
        }
        return CoreBusinessMessageDispatchResult(
            result.messageId,
            result.targetSns,
            result.successSns,
            result.failedSns
        )
    }
}
