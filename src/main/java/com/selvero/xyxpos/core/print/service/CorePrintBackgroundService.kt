package com.selvero.xyxpos.core.print.service

import android.content.Intent
import androidx.core.app.JobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask

/**
 * 基于 JobIntentService 的通用打印后台服务基类。
 */
abstract class CorePrintBackgroundService : CoreJobIntentService() {

    companion object {
        /**
         * Zero, so it sets no bits when combined with other flags.
         */
        const val initFlag = 0x0

        /** The one job id every start of [CorePrintQueueService] uses. */
        const val JOB_ID = 5395269

        /**
         * Queues [task] (under [expectedGuard] as [PrintQueueTaskStore.enqueue] does) and starts
         * the queue's worker. Answers whether the queue took the task; when the system refuses to
         * start the worker, [onRejected] runs and the task waits for the worker's next start.
         */
        @JvmStatic
        @JvmOverloads
        fun enqueue(task: QueuedPrintTask, expectedGuard: ShopDataScopeToken? = null, onRejected: () -> Unit = {}): Boolean {
            if (!PrintQueueTaskStore.enqueue(task, expectedGuard)) return false
            val context = CoreDatabaseManager.applicationContext
                ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            try {
                JobIntentService.enqueueWork(context, CorePrintQueueService::class.java, JOB_ID, Intent())
            } catch (e: RuntimeException) {
                CoreLogger.e("CorePrintBackgroundService", "打印后台服务启动失败 queueId=${task.queueId}", e)
                onRejected()
            }
            return true
        }
    }
}
