/*
 * Parses a stored pending print task for a shop through PendingPrintTaskStore.parseTask and throws
 * unless its taskId equals the expected one.
 */
package com.selvero.xyxpos.core.print.persistence

/**
 * 解析待打印任务，并要求其 taskId 与预期一致。
 */
internal class PendingPrintTaskParser(
    private val shopId: Long,
    private val taskId: String,
) : (String) -> PendingPrintTask? {
    override fun invoke(raw: String): PendingPrintTask {
        val task = PendingPrintTaskStore.parseTask(shopId, raw)
        require(task.taskId == taskId)
        return task
    }
}
