/*
 * Runs queued master-data refresh work in a background job service. For each intent it reads the
 * trigger, the raw queued string, the source and the task names, then hands them to
 * MasterDataRefreshExecution.submit. onHandleWork logs any failure and returns instead of
 * throwing. The companion builds its shared values once per class load.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Intent
import com.selvero.xyxpos.ad.bean.AdFileConfigHelper.createNamedScope
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 实时数据同步服务。
 */
class RealDataSyncService : CoreJobIntentService() {

    companion object {
        init {
            Logger(createNamedScope("RealDataSyncService", SupervisorJob() + Dispatchers.IO))
        }

        /**
         * Gets its own SupervisorJob instance rather than sharing the one created in the init
         * block.
         */
        @JvmField
        val businessTimeRecovery = Logger(
            createNamedScope("RealDataSyncService", SupervisorJob() + Dispatchers.IO)
        )

        /**
         * 订单恢复触发源：启动期触发源，加上首次联网与网络重连。
         */
        @JvmField
        val orderRecoveryTriggers: Set<String> =
            MasterDataRefreshExecution.startupTriggers +
                arrayOf(
                    "initial_network_connected",
                    "network_reconnected"
                ).toSet()

        // 解析 Intent 中显式传入的任务范围：缺少范围或包含未知任务名时抛出异常，结果去重。
        @JvmStatic
        fun Intent.parseRequestedTasks(): List<RealDataSyncTask> {
            // A missing extra throws, while an empty list passes and yields no tasks.
            val names = getStringArrayListExtra("extra_task_names")
                ?: throw IllegalArgumentException("主数据排队缺少原任务范围")
            // One unknown name rejects the whole list instead of being skipped. distinct keeps
            // first-occurrence order, so names A, B, A give tasks A, B.
            return names.map {
                RealDataSyncTask.fromName(it)
                    ?: throw IllegalArgumentException("主数据排队包含未知任务 name=$it")
            }.distinct()
        }
    }

    /**
     * Runs one queued master-data refresh: the source and task range written by the enqueueing
     * side are read back and handed to the execution, which reports progress and the result by
     * broadcast.
     */
    override fun onHandleWork(intent: Intent) {
        val rawWork = intent.getStringExtra("extra_queued_refresh").orEmpty()
        val trigger = intent.getStringExtra("extra_trigger")
        // An unreadable source is logged and the work is dropped, so submit is never reached.
        val source = try {
            QueuedMasterDataRefresh.readFrom(intent)
        } catch (e: Exception) {
            CoreLogger.e("RealDataSyncService", "主数据排队来源无法读取 trigger=$trigger raw=$rawWork", e)
            return
        }
        try {
            // parseRequestedTasks runs inside this try, so a missing or unknown task name is
            // caught and logged below, and nothing is submitted.
            MasterDataRefreshExecution.submit(applicationContext, source, intent.parseRequestedTasks(), trigger, rawWork)
        } catch (e: Exception) {
            CoreLogger.e("RealDataSyncService", "主数据执行提交失败 source=$source trigger=$trigger", e)
        }
    }
}
