/*
 * Keeps the background print queue as JSON records in one SharedPreferences file per current shop,
 * with a set of queue ids under one key and each record under a prefixed key. Enqueue writes a
 * record and adds its id, claimNext picks the oldest readable record and stores it as RUNNING,
 * complete drops it, and fail passes its raw record to PendingPrintTaskStore. Every call resolves
 * the file from ShopDataScope's current shop, so a shop must be current. The mutating paths lock
 * on this object around their read-modify-write of the id set.
 */
package com.selvero.xyxpos.core.print.persistence

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.request.readFrom

/**
 * 后台打印队列任务，按当前店铺分文件保存在 SharedPreferences 中。
 */
object PrintQueueTaskStore {

    /**
     * With a null token the task goes into whichever shop is current; otherwise it must belong to
     * the token's shop, and the locked write runs inside ShopDataScope.withUnchanged for that
     * token.
     */
    fun enqueue(task: QueuedPrintTask, expectedGuard: ShopDataScopeToken?): Boolean =
        if (expectedGuard == null) synchronized(this) { enqueueInCurrentScope(task) }
        else {
            require(task.shopId == expectedGuard.shopId) { "打印任务与店铺代际令牌不一致" }
            ShopDataScope.withUnchanged(expectedGuard) {
                synchronized(this@PrintQueueTaskStore) { enqueueInCurrentScope(task) }
            }
        }

    /**
     * Takes no lock itself; enqueue holds the object lock around it. Returns false without writing
     * when the queue id already has a record or a command's receipt exists.
     */
    fun enqueueInCurrentScope(task: QueuedPrintTask): Boolean {
        require(task.queueId.isNotBlank() && task.request.requestId.isNotBlank()) { "打印队列任务缺少身份" }
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        require(task.shopId == expectedShopId) {
            "打印任务店铺不匹配：expected=$expectedShopId, actual=${task.shopId}"
        }
        val prefs = preferences()
        val id = task.queueId
        if (prefs.contains(TASK_PREFIX + id)) return false
        val requestId = task.request.requestId
        // For example, requestId "command_42" in shop 7 gives the key
        // "command_receipt:7:command_42"; complete never removes it, so that command stays blocked
        // after its task finishes.
        val isCommand = requestId.startsWith("command_")
        // 指令类请求按店铺记录回执，避免同一指令重复入队
        val receiptKey = if (isCommand) "command_receipt:$expectedShopId:$requestId" else null
        if (receiptKey != null && prefs.contains(receiptKey)) return false
        // The set returned by getStringSet must not be modified in place, so a mutable copy is
        // written back.
        val ids = prefs.getStringSet(IDS_KEY, emptySet()).orEmpty().toMutableSet().apply { add(id) }
        val editor = prefs.edit().putStringSet(IDS_KEY, ids).putString(TASK_PREFIX + id, JSON.toJSONString(
            JSONObject().apply { put("shopId", task.shopId); put("queueId", id); put("targetDeviceId", task.targetDeviceId); put("retryTaskId", task.retryTaskId); put("state", QueuedPrintTaskState.QUEUED.name); put("createdAtMillis", task.createdAtMillis); put("requestId", task.request.requestId); put("documentType", task.request.documentType.name); put("sceneType", task.request.sceneType.name); put("sourceId", task.request.sourceId); put("copiesOverride", task.request.copiesOverride); put("kdsPrintAction", task.request.kdsPrintAction?.name); put("targetPrinterId", task.request.targetPrinterId); put("replacingDocumentId", task.request.replacingDocumentId)
                // A String payload is stored as STRING, a List as LINES with each element's
                // toString and null elements as "", and any other payload is dropped as NONE.
                when (val payload = task.request.payload) { is String -> { put("payloadType", "STRING"); put("payload", payload) }; is List<*> -> { put("payloadType", "LINES"); put("payload", JSONArray().apply { payload.forEach { add(it?.toString() ?: "") } }) }; else -> put("payloadType", "NONE") } }))
        // The receipt goes into the same editor, so it is committed together with the task and the
        // id set.
        if (receiptKey != null) editor.putBoolean(receiptKey, true)
        // commit is synchronous and returns false on a failed write, which is turned into an
        // IllegalStateException.
        check(editor.commit()) { "打印队列任务保存失败 task=$task" }
        return true
    }

    /** 读取当前店铺作用域下的队列任务；空白 id 返回 null。 */
    @Synchronized
    fun load(queueId: String): QueuedPrintTask? {
        if (queueId.isBlank()) return null
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        val prefs = preferences()
        return prefs.readStoredPrintTask("$TASK_PREFIX$queueId", expectedShopId) { raw ->
            val json = requireNotNull(JSON.parseObject(raw))
            // A record is rejected when the current shop id is not positive or when the record
            // carries another shop's id.
            require(expectedShopId > 0 && json.getLong("shopId") == expectedShopId) {
                "打印任务店铺不匹配 expected=$expectedShopId"
            }
            // readFrom rebuilds the request from the same flat object that enqueue wrote.
            val request = requireNotNull(json.readFrom()) { "打印队列请求缺失" }
            QueuedPrintTask(
                shopId = expectedShopId,
                request = request,
                state = QueuedPrintTaskState.valueOf(json.getString("state").orEmpty()),
                queueId = json.getString("queueId").orEmpty(),
                targetDeviceId = json.getLong("targetDeviceId"),
                retryTaskId = json.getString("retryTaskId").orEmpty().ifBlank { null },
                createdAtMillis = json.getLongValue("createdAtMillis"),
            ).also {
                require(it.queueId.isNotBlank()) { "打印队列缺少身份" }
                // The stored queueId must match the key it was read from.
                require(it.queueId == queueId)
            }
        }
    }

    /**
     * The oldest task of the current shop's queue, stored as RUNNING before it is returned; null
     * when the queue is empty. A task already RUNNING (its worker stopped before it finished) is
     * handed out again. A record that can't be read is left where it is.
     */
    @Synchronized
    fun claimNext(): QueuedPrintTask? {
        val prefs = preferences()
        // Records that fail to load are logged and skipped, so one bad record does not block the
        // rest. On equal createdAtMillis, the first match in the set's iteration order wins.
        val task = prefs.getStringSet(IDS_KEY, emptySet()).orEmpty()
            .mapNotNull { id ->
                runCatching { load(id) }
                    .onFailure { CoreLogger.e("PrintQueueTaskStore", "打印队列任务读取失败 queueId=$id", it) }
                    .getOrNull()
            }
            .minByOrNull { it.createdAtMillis } ?: return null
        // The raw record is parsed again so that only its state changes and every other stored
        // field is written back as it was.
        val raw = requireNotNull(JSON.parseObject(prefs.getString(TASK_PREFIX + task.queueId, null)))
        raw["state"] = QueuedPrintTaskState.RUNNING.name
        check(prefs.edit().putString(TASK_PREFIX + task.queueId, raw.toJSONString()).commit()) {
            "打印队列任务状态保存失败 queueId=${task.queueId}"
        }
        return task.copy(state = QueuedPrintTaskState.RUNNING)
    }

    /** Takes the task [queueId] out of the queue; false when it is no longer stored. */
    @Synchronized
    fun complete(queueId: String): Boolean {
        val prefs = preferences()
        // When there is no record, the id set is left as it is.
        if (!prefs.contains(TASK_PREFIX + queueId)) return false
        val ids = prefs.getStringSet(IDS_KEY, emptySet()).orEmpty().toMutableSet().apply { remove(queueId) }
        // The id and the record are removed in one commit; any command receipt stays.
        check(prefs.edit().putStringSet(IDS_KEY, ids).remove(TASK_PREFIX + queueId).commit()) {
            "打印队列任务移除失败 queueId=$queueId"
        }
        return true
    }

    /**
     * Keeps the failed print of the queued task [queueId] on printer [deviceId] (0 when no printer
     * was reached) as a reprint record of [PendingPrintTaskStore]; the task itself stays queued
     * until [complete].
     */
    fun fail(queueId: String, deviceId: Long, error: Throwable) {
        // Only the read is locked; recordFailure runs outside this object's lock. A missing record
        // throws IllegalStateException.
        val raw = synchronized(this) { preferences().getString(TASK_PREFIX + queueId, null) }
            ?: error("打印队列任务不存在 queueId=$queueId")
        PendingPrintTaskStore.recordFailure(requireNotNull(JSON.parseObject(raw)), deviceId, error)
    }

    fun preferences(): SharedPreferences {
        val context = CoreDatabaseManager.applicationContext ?: error(
            "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
        )
        // For shop 7 this opens the file "print_background_queue_7", so switching the current shop
        // switches the queue that is read.
        return context.getSharedPreferences(
            "$FILE_PREFIX${ShopDataScope.requireCurrentShopId()}",
            Context.MODE_PRIVATE,
        )
    }

    private const val FILE_PREFIX = "print_background_queue_"
    private const val IDS_KEY = "task_ids"
    private const val TASK_PREFIX = "task_"
}
