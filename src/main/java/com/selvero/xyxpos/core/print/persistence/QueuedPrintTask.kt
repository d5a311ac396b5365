package com.selvero.xyxpos.core.print.persistence

import com.selvero.xyxpos.core.print.request.PrintRequest

/**
 * 打印队列中的任务元数据。
 */
data class QueuedPrintTask(
    val shopId: Long,
    val queueId: String,
    val request: PrintRequest,
    val targetDeviceId: Long? = null,
    val retryTaskId: String? = null,
    val state: QueuedPrintTaskState = QueuedPrintTaskState.QUEUED,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
