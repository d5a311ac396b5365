package com.selvero.xyxpos.core.print.service

import android.content.Intent
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.`CorePrintCoordinator$$ExternalSyntheticLambda2`
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinator
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.execute.EscPosPrintAction
import com.selvero.xyxpos.core.print.execute.EscPosPrintExecutor
import com.selvero.xyxpos.core.print.execute.EscPosPrintRenderer
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask

/**
 * The print queue's worker: takes the current shop's queued tasks one by one, renders each as
 * ESC/POS and writes it to the printers its scene binds (or its target printer). A printer that
 * fails leaves a reprint record in [PendingPrintTaskStore]; the task then leaves the queue.
 */
class CorePrintQueueService : CorePrintBackgroundService() {

    public override fun onHandleWork(intent: Intent) {
        try {
            printQueuedTasks()
        } catch (e: Exception) {
            // The task in hand stays queued (RUNNING) and is taken again at the next start.
            CoreLogger.e(TAG, "打印队列处理中断", e)
        }
    }

    fun printQueuedTasks() {
        val coordinator = CorePrintCoordinatorStore.get()
        val executor = EscPosPrintExecutor()
        while (true) {
            val task = PrintQueueTaskStore.claimNext() ?: return
            print(coordinator, executor, task)
        }
    }

    private fun print(coordinator: CorePrintCoordinator, executor: EscPosPrintExecutor, task: QueuedPrintTask) {
        val printers = try {
            coordinator.printersFor(task.request, task.targetDeviceId)
        } catch (e: Exception) {
            CoreLogger.e(TAG, "打印机解析失败 queueId=${task.queueId}", e)
            PrintQueueTaskStore.fail(task.queueId, task.targetDeviceId ?: task.request.targetPrinterId ?: 0L, e)
            PrintQueueTaskStore.complete(task.queueId)
            return
        }
        if (printers.isEmpty()) {
            CoreLogger.i(TAG, "没有绑定该场景单据的打印机 queueId=${task.queueId} scene=${task.request.sceneType} document=${task.request.documentType}")
        }
        var failed = false
        for ((device, copies) in printers) {
            try {
                printOn(coordinator, executor, task, device, copies)
            } catch (e: Exception) {
                CoreLogger.e(TAG, "打印失败 queueId=${task.queueId} printerId=${device.id}", e)
                PrintQueueTaskStore.fail(task.queueId, device.id, e)
                failed = true
            }
        }
        // A retry that printed everywhere settles the reprint record it came from.
        if (!failed) task.retryTaskId?.let { PendingPrintTaskStore.remove(it) }
        CoreDatabaseManager.getDatabase().coreKeyValueDao().deleteByKeyPrefix(progressKeyPrefix(task))
        PrintQueueTaskStore.complete(task.queueId)
    }

    /**
     * Writes [copies] copies to [device], counting the finished ones in the key-value store so a
     * task taken again after a stop does not print them twice. The printer shows as working while
     * it prints.
     */
    private fun printOn(
        coordinator: CorePrintCoordinator,
        executor: EscPosPrintExecutor,
        task: QueuedPrintTask,
        device: PrinterDeviceConfig,
        copies: Int,
    ) {
        val bytes = EscPosPrintRenderer.render(task.request, device.hardware)
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        val key = progressKeyPrefix(task) + device.id
        `CorePrintCoordinator$$ExternalSyntheticLambda2`(coordinator, device, 0).invoke()
        try {
            val entity = dao.getByKey(key) ?: CoreKeyValueEntity(key, "{}")
            val progress = JSON.parseObject(entity.value) ?: JSONObject()
            for (completed in progress.getIntValue("completed") until copies) {
                executor.writeThroughCircuitBreaker(device, bytes)
                EscPosPrintAction(progress, completed, dao, entity).invoke()
            }
        } finally {
            `CorePrintCoordinator$$ExternalSyntheticLambda2`(coordinator, device, 1).invoke()
        }
    }

    private fun progressKeyPrefix(task: QueuedPrintTask) = "print_progress:${task.shopId}:${task.queueId}:"

    private companion object {
        const val TAG = "CorePrintQueueService"
    }
}
