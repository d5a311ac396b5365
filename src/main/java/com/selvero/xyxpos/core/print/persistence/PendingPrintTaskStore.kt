package com.selvero.xyxpos.core.print.persistence

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.request.PrintRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingPrintTaskStore {
    internal val _pendingTasks = MutableStateFlow<List<PendingPrintTask>>(emptyList())
    val pendingTasks: StateFlow<List<PendingPrintTask>> = _pendingTasks.asStateFlow()

    /**
     * Throws on unreadable JSON, a shop mismatch, a missing request, or a blank taskId or
     * requestId. A shopId of zero or less never matches.
     */
    fun parseTask(shopId: Long, raw: String): PendingPrintTask {
        val json = requireNotNull(JSON.parseObject(raw))
        require(shopId > 0L && json.getLong("shopId") == shopId) {
            "打印任务店铺不匹配 expected=$shopId"
        }
        val request = requireNotNull(PrintRequest.readFrom(json)) { "补打记录请求缺失" }
        val task = PendingPrintTask(
            shopId = shopId,
            taskId = json.getString("taskId").orEmpty(),
            request = request,
            deviceId = json.getLongValue("deviceId"),
            attemptCount = json.getIntValue("attemptCount"),
            createdAtMillis = json.getLongValue("createdAtMillis"),
            lastAttemptAtMillis = json.getLongValue("lastAttemptAtMillis"),
            lastError = json.getString("lastError").orEmpty(),
        )
        require(task.taskId.isNotBlank() && request.requestId.isNotBlank()) { "补打记录缺少身份" }
        return task
    }

    fun preferences(): SharedPreferences {
        val context = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // The file name carries the current shop id, so each shop keeps its own tasks.
        return context.getSharedPreferences(
            "pending_print_tasks_${ShopDataScope.requireCurrentShopId()}",
            Context.MODE_PRIVATE,
        )
    }

    fun refreshPendingTasks() {
        val prefs = preferences()
        val shopId = ShopDataScope.requireCurrentShopId()
        val parser: (String) -> PendingPrintTask = { raw -> parseTask(shopId, raw) }
        // "task_ids" holds the index, and each record is stored under "task_<id>". An unreadable
        // record is dropped, so the rest of the list still loads.
        _pendingTasks.value = prefs.getStringSet("task_ids", emptySet())
            .orEmpty()
            .mapNotNull { taskId ->
                try {
                    prefs.readStoredPrintTask("task_$taskId", shopId) { raw -> parser(raw) }
                } catch (e: CancellationException) {
                    // Rethrown so that the catch below does not swallow cancellation.
                    throw e
                } catch (e: Exception) {
                    // 无法读取的记录直接跳过
                    null
                }
            }
            .sortedBy { it.createdAtMillis }
    }
}
