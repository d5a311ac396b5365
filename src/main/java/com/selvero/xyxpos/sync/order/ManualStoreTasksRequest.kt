/*
 * Runs a manual store-configuration sync against the selected master peer and reports an outcome
 * for each item. The extension function turns the request's boolean callback into SUCCEEDED or
 * FAILED progress events. The request puts one receipt per item into the shared
 * OrderSyncTaskService.manualStoreReceipts map. It then asks the master for data and awaits each
 * receipt once the transfer returns. In the finally block it removes its own receipts, whatever
 * the outcome.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus

/**
 * Asks the selected master to run the manual store sync of [tasks] (and the role lookup when
 * [includeRoles]) for this device, reporting each item as SUCCEEDED or FAILED.
 */
internal suspend fun OrderSyncTaskService.requestManualStoreTasks(
    tasks: List<RealDataSyncTask>,
    includeRoles: Boolean,
    source: DeviceControlRequestContext,
    onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
) {
    // A null task here is the role lookup and is forwarded as such in the progress event.
    ManualStoreTasksRequest(tasks, includeRoles, source) { task, completed ->
        onProgress(
            StoreConfigurationSyncProgress(
                task,
                if (completed) StoreConfigurationSyncStatus.SUCCEEDED else StoreConfigurationSyncStatus.FAILED
            )
        )
    }.run()
}

internal class ManualStoreTasksRequest(
    private val tasks: List<RealDataSyncTask>,
    private val includeRoles: Boolean,
    private val source: DeviceControlRequestContext,
    private val onResult: suspend (RealDataSyncTask?, Boolean) -> Unit
) {
    suspend fun run() {
        // Rejects a request with no tasks and no roles, duplicate tasks (which would collapse into
        // one map key below) and tasks outside manualStoreTasks, before anything is registered.
        require((tasks.isNotEmpty() || includeRoles) &&
            tasks.distinct().size == tasks.size &&
            tasks.all { task -> task in RealDataSyncTask.manualStoreTasks }
        )
        val currentRole = source.readPublishedRole()
        val token = source.token
        val master = currentRole?.selectedMasterPeer
        val masterSn = master?.profile?.sn
        // Without a selected master serial, every item, the role lookup included, is reported
        // failed and nothing is registered or sent.
        if (masterSn == null) {
            tasks.forEach { task -> onResult(task, false) }
            if (includeRoles) onResult(null, false)
            return
        }
        val runtimeInstanceId = source.runtimeInstanceId
        // A null entry stands for the role lookup.
        val manualTasks = tasks + if (includeRoles) listOf<RealDataSyncTask?>(null) else emptyList()
        // Each item gets its own random request id under this runtime instance, shop token and
        // master; for example, tasks [A, B] with roles give three receipts.
        val receipts = manualTasks.associateWith { task ->
            OrderSyncTaskService.ManualStoreReceiptKey(
                runtimeId = runtimeInstanceId,
                shop = token,
                masterSn = masterSn,
                requestId = UUID.randomUUID().toString()
            ) to OrderSyncTaskService.ManualStoreReceipt(
                task = task,
                complete = CompletableDeferred(),
                validateOrigin = { source.requireCurrent() }
            )
        }
        // Registration happens before the request is sent, so the receipts are in place while the
        // master is asked.
        receipts.values.forEach { (key, receipt) ->
            OrderSyncTaskService.manualStoreReceipts[key] = receipt
        }
        try {
            val runId = UUID.randomUUID().toString()
            CoreLogger.i(
                "ManualStoreConfigurationSync",
                "手动同步分机发起批次 batchId=$runId master=$masterSn token=$token tasks=$tasks roles=$includeRoles"
            )
            val result = OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
                manager = source.manager,
                purpose = MasterDataTransferPurpose.MANUAL_REFRESH,
                requestId = runId,
                token = source.token,
                distributionScope = null,
                currentGuard = source,
                manualStoreItems = ManualStoreItems(
                    receipts.mapNotNull { item ->
                        item.key?.let { task -> task to item.value.first.requestId }
                    }.toMap(LinkedHashMap()),
                    receipts[null]?.first?.requestId
                )
            )
            source.requireCurrent()
            coroutineScope {
            receipts.forEach { (task, entry) ->
                // A receipt completed exceptionally is a failed item; cancellation still propagates.
                val completed = result.status == MasterDataTransferStatus.APPLIED &&
                    try { entry.second.complete.await(); true } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
                onResult(
                    task,
                    completed
                )
            }
            }
        } finally {
            // remove(key, receipt) drops an entry only while it still maps to this receipt,
            // leaving any other value under that key alone.
            receipts.values.forEach { (key, receipt) ->
                OrderSyncTaskService.manualStoreReceipts.remove(key, receipt)
            }
        }
    }
}
