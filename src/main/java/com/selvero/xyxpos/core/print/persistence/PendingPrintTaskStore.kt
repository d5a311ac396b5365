/*
 * Keeps failed print jobs as JSON records in a per-shop SharedPreferences file so they can be
 * listed, retried or dropped. Each record lives under "task_<taskId>", and its id lives in the
 * string set "task_ids". recordFailure and remove change both in one commit and then call
 * refreshPendingTasks, which rebuilds the observable list. parseTask checks each record's shop and
 * identity whenever one is read. resolve either removes a record or queues a retry that carries
 * the record's id along with it.
 */
package com.selvero.xyxpos.core.print.persistence

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.execute.PrinterFailureCircuitBreaker
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import com.selvero.xyxpos.core.print.request.PrintRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingPrintTaskStore {
    /**
     * Only refreshPendingTasks writes this list here, and it replaces the whole value each time.
     */
    internal val _pendingTasks = MutableStateFlow<List<PendingPrintTask>>(emptyList())
    val pendingTasks: StateFlow<List<PendingPrintTask>> = _pendingTasks.asStateFlow()

    /**
     * Throws rather than returning null when the text is not a JSON object, the request can't be
     * read, or an identity check fails. Missing numeric fields read as 0 and missing strings as
     * empty.
     */
    fun parseTask(shopId: Long, raw: String): PendingPrintTask {
        val json = requireNotNull(JSON.parseObject(raw))
        // A shop id of 0 or less, a missing shopId, or a record from another shop all fail with
        // the same message.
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
        // Runs after building, so both the record and its embedded request must carry a non-blank
        // id.
        require(task.taskId.isNotBlank() && request.requestId.isNotBlank()) { "补打记录缺少身份" }
        return task
    }

    /**
     * Each shop gets its own file named by its id, so records of different shops are never mixed.
     * A current shop is required.
     */
    fun preferences(): SharedPreferences {
        val context = CoreDatabaseManager.applicationContext
            ?: throw IllegalStateException("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        return context.getSharedPreferences(
            "pending_print_tasks_${ShopDataScope.requireCurrentShopId()}",
            Context.MODE_PRIVATE,
        )
    }

    /**
     * Stores a failed print as a reprint record: [queued] is the print queue's stored task (its
     * request fields are the ones [parseTask] reads). A retry's failure updates the record it
     * retries (one attempt more); any other gets the record "<queueId>_<deviceId>".
     */
    @Synchronized
    fun recordFailure(queued: JSONObject, deviceId: Long, error: Throwable) {
        val shopId = ShopDataScope.requireCurrentShopId()
        // The queued task must belong to the current shop, because its record is written into that
        // shop's file.
        require(queued.getLong("shopId") == shopId) { "打印任务店铺不匹配 expected=$shopId" }
        // For example, a first failure of queue entry "q1" on device 7 gets taskId "q1_7". A
        // retried copy names "q1_7" as its retryTaskId instead, so its failure updates that
        // record.
        val taskId = queued.getString("retryTaskId")?.takeIf { it.isNotBlank() }
            ?: "${queued.getString("queueId")}_$deviceId"
        val prefs = preferences()
        // A previous record that fails to read counts as none, so the count restarts at 1.
        val previous = runCatching { prefs.readStoredPrintTask("task_$taskId", shopId) { raw -> parseTask(shopId, raw) } }.getOrNull()
        // Works on a shallow copy, so removing the queue-only keys leaves the caller's object
        // untouched.
        val record = JSONObject(LinkedHashMap(queued)).apply {
            listOf("queueId", "targetDeviceId", "retryTaskId", "state").forEach { remove(it) }
            put("taskId", taskId)
            put("deviceId", deviceId)
            // For example, a record that already had attemptCount 2 is saved with 3 and keeps its
            // first createdAtMillis.
            put("attemptCount", (previous?.attemptCount ?: 0) + 1)
            put("createdAtMillis", previous?.createdAtMillis ?: queued.getLongValue("createdAtMillis"))
            put("lastAttemptAtMillis", System.currentTimeMillis())
            // Falls back to the exception's class name when its message is null or blank.
            put("lastError", error.message.orEmpty().ifBlank { error.javaClass.name })
        }
        // The stored set is copied before adding, because a set returned by getStringSet must not
        // be modified in place.
        val ids = prefs.getStringSet("task_ids", emptySet()).orEmpty().toMutableSet().apply { add(taskId) }
        // commit() writes synchronously and reports success. The list is refreshed only after a
        // successful save.
        check(prefs.edit().putStringSet("task_ids", ids).putString("task_$taskId", record.toJSONString()).commit()) {
            "补打记录保存失败 taskId=$taskId"
        }
        refreshPendingTasks()
    }

    /**
     * Drops the reprint record [taskId]: false when the id set doesn't hold it; the id set and
     * the record change in one commit, and a failed commit throws.
     */
    @Synchronized
    fun remove(taskId: String): Boolean {
        val preferences = preferences()
        val storedTaskIds = preferences.getStringSet("task_ids", emptySet())?.toMutableSet() ?: mutableSetOf()
        // An id that isn't stored returns false without touching storage.
        if (!storedTaskIds.remove(taskId)) return false
        val committed = preferences.edit().putStringSet("task_ids", storedTaskIds).remove("task_$taskId").commit()
        // The list is refreshed only on success, so it never shows a removal that didn't persist.
        if (committed) {
            refreshPendingTasks()
        }
        if (!committed) {
            throw CoreOperationException(CoreText.Resource(R.string.core_action_print_delete, emptyList()), null)
        }
        return true
    }

    /**
     * The reprint list's answer to [task] in [token]'s shop: [retry] resets its printer's failure
     * state and queues a copy of the stored request for that printer ("retry_<taskId>", naming the
     * record it retries); otherwise the record is dropped. False when the record is gone or the
     * queue refused the copy.
     */
    fun resolve(token: ShopDataScopeToken, retry: Boolean, task: PendingPrintTask): Boolean {
        // A blank id can't name a stored record.
        if (task.taskId.isBlank()) return false
        if (!retry) return ShopDataScope.withUnchanged(token) { remove(task.taskId) }
        // Re-reads the record under the store's lock, so the retry uses what is stored now rather
        // than the caller's copy. A record removed meanwhile yields false.
        val source = synchronized(this) {
            preferences().readStoredPrintTask("task_${task.taskId}", token.shopId) { raw -> parseTask(token.shopId, raw) }
        } ?: return false
        PrinterFailureCircuitBreaker.reset(source.deviceId)
        // A stored deviceId of 0 or less is passed as null, and the queue's answer becomes this
        // method's result.
        return CorePrintBackgroundService.enqueue(
            QueuedPrintTask(source.shopId, "retry_${source.taskId}", source.request, source.deviceId.takeIf { it > 0 }, source.taskId),
            token,
        )
    }

    /**
     * Rebuilds the whole list from the current shop's file.
     */
    fun refreshPendingTasks() {
        val prefs = preferences()
        val shopId = ShopDataScope.requireCurrentShopId()
        val parser: (String) -> PendingPrintTask = { raw -> parseTask(shopId, raw) }
        _pendingTasks.value = prefs.getStringSet("task_ids", emptySet())
            .orEmpty()
            .mapNotNull { taskId ->
                try {
                    // Each id's record is parsed for the current shop, so a record from another
                    // shop throws here and is skipped.
                    prefs.readStoredPrintTask("task_$taskId", shopId) { raw -> parser(raw) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 无法读取的记录直接跳过
                    null
                }
            }
            .sortedBy { it.createdAtMillis }
    }
}
