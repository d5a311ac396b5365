/*
 * Records which local pending tasks a business reset should clear, then later removes exactly
 * those tasks. The tasks come from the auto table-clear, print queue, pending print, QRIS session,
 * order report and desk status report stores. capture reads each store under that store's lock and
 * filters entries through the optional selection. It encodes them as one JSON row keyed
 * "business_reset_pending_cleanup:v1:<shopId>" and returns that row without saving it. resume
 * reads the row, requires its resetId to equal the committed reset id, and clears each store under
 * the same lock capture used. It deletes the row last, so a run that throws leaves the row for a
 * later call.
 */
package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.order.clearResetIndexedRecords
import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.order.AutoTableClearTaskStore
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * 营业重置的本地待清理快照：capture 记录各本地队列中的待办，
 * resume 在重置提交后按快照清理这些待办。
 */
internal object BusinessDataResetPendingCleanup {
    /**
     * Each map is keyed by entry id. For auto table-clear tasks, the key and value are both the
     * raw task string, because resume uses only the keys.
     */
    private data class Snapshot(
        val shopId: Long,
        val resetId: String,
        val autoTableClear: Map<String, String>,
        val printQueue: Map<String, String>,
        val pendingPrint: Map<String, String>,
        val qris: Map<String, String>,
        val orderReport: Map<String, String>,
        val deskReport: Map<String, String>,
        val localExtension: String? = null,
    )

    /**
     * The caller must persist the returned entity. If the current shop differs from shopId, the
     * require throws IllegalArgumentException before any store is read.
     */
    fun capture(shopId: Long, resetId: String, localExtension: String?, selection: TableDataResetSelection?): CoreKeyValueEntity {
        require(ShopDataScope.requireCurrentShopId() == shopId) { "营业清理快照店铺不匹配" }
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        val snapshot = Snapshot(
            shopId = shopId,
            resetId = resetId,
            localExtension = localExtension,
            autoTableClear = synchronized(AutoTableClearTaskStore.lock) {
                // shopId is part of the preferences file name, so it must be positive before the
                // file is opened.
                require(shopId > 0L)
                val preferences = applicationContext.applicationContext
                    .getSharedPreferences("auto_table_clear_tasks_$shopId", Context.MODE_PRIVATE)
                // The set is copied while the lock is held, so the filtering below works on a
                // fixed set of tasks.
                preferences.getStringSet("tasks", emptySet()).orEmpty().toSet()
            }
                .filterTo(linkedSetOf()) { task ->
                    val deskIds = selection?.occupiedDeskIds.orEmpty()
                    // 有占用桌台时只捕获非占用桌台的清台待办
                    deskIds.isEmpty() || try {
                        // With occupied desks {3}, a task with deskId 3 is left out and a task
                        // with deskId 5 is captured. A missing deskId also throws JSONException.
                        JSONObject(task).getLong("deskId") !in deskIds
                    } catch (exception: JSONException) {
                        CoreLogger.e("BusinessDataReset", "保留无法识别桌台的清台待办 shopId=$shopId raw=$task", exception)
                        // Returning false keeps a task with no readable desk out of the snapshot,
                        // so resume will not remove it.
                        false
                    }
                }
                .associateWith { it },
            printQueue = synchronized(PrintQueueTaskStore) {
                val stored = PrintQueueTaskStore.preferences().captureResetStrings("task_", "task_ids")
                selection?.filterTasks(stored, true) ?: stored
            },
            pendingPrint = synchronized(PendingPrintTaskStore) {
                val stored = PendingPrintTaskStore.preferences().captureResetStrings("task_", "task_ids")
                selection?.filterTasks(stored, true) ?: stored
            },
            qris = synchronized(PayStatus.Companion) {
                // The QRIS preferences use the current shop id, which the require above matched to
                // shopId.
                val stored = PayStatus.preferences(ShopDataScope.requireCurrentShopId()).captureResetStrings("session_v2_", null)
                selection?.filterTasks(stored, false) ?: stored
            },
            orderReport = OrderReportQueue.captureResetSnapshot(shopId).filterKeys { orderNo ->
                selection?.containsOrder(orderNo) ?: true
            },
            deskReport = DeskStatusReportQueue.captureResetSnapshot(shopId).filterKeys { deskId ->
                selection?.occupiedDeskIds?.contains(deskId.toLongOrNull()) != true
            },
        )
        /**
         * localExtension is written only when it is non-null, so resume can detect it with has().
         */
        return CoreKeyValueEntity(
            "business_reset_pending_cleanup:v1:$shopId",
            JSONObject()
                .put("shopId", snapshot.shopId)
                .put("resetId", snapshot.resetId)
                .apply { snapshot.localExtension?.let { put("localExtension", it) } }
                .put("autoTableClear", JSONObject(snapshot.autoTableClear))
                .put("printQueue", JSONObject(snapshot.printQueue))
                .put("pendingPrint", JSONObject(snapshot.pendingPrint))
                .put("qris", JSONObject(snapshot.qris))
                .put("orderReport", JSONObject(snapshot.orderReport))
                .put("deskReport", JSONObject(snapshot.deskReport))
                .toString(),
        )
    }

    /**
     * Returns quietly when no snapshot row exists for the shop.
     */
    suspend fun resume(dataScope: ShopDataScopeToken) {
        val database = CoreDatabaseManager.database
        val dao = database.coreKeyValueDao()
        // The lookup runs only while the shop scope stays unchanged.
        val row = ShopDataScope.withUnchanged(dataScope) {
            dao.getByKey("business_reset_pending_cleanup:v1:${dataScope.shopId}")
        } ?: return
        val snapshot = JSONObject(row.value)
        ShopDataScope.requireUnchanged(dataScope)
        // If no committed row exists this is null, and the check below fails.
        val committedResetId = dao.getByKey("business_reset_committed:${dataScope.shopId}")?.value
        // On a mismatch, IllegalStateException is thrown and the snapshot row stays.
        check(
            snapshot.getLong("shopId") == dataScope.shopId &&
                snapshot.getString("resetId") == committedResetId,
        ) { "营业清理记录与已提交重置不一致 shopId=${dataScope.shopId} record=${row.value}" }
        // 扩展清理器尚未注册：带扩展快照的记录总是失败，失败原因交给清理步骤处理。
        val extensionFailure = runCatching {
            // Any snapshot that carries localExtension produces a failure. A non-string value
            // fails with its own message. CancellationException is rethrown so coroutine
            // cancellation still propagates.
            if (snapshot.has("localExtension")) {
                check(snapshot.get("localExtension") is String) { "营业扩展清理快照不是原始文本" }
                error("营业扩展清理器尚未注册")
            }
        }.onFailure { exception ->
            if (exception is CancellationException) throw exception
        }.exceptionOrNull()
        ShopDataScope.withUnchanged(dataScope) {
        // The failure is rethrown before any store is touched, so the row survives.
        if (extensionFailure != null) throw extensionFailure
        val applicationContext = CoreDatabaseManager.applicationContext
            ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
        // Only the captured tasks are subtracted. If the store holds {a,b,c} and the snapshot
        // holds {a,b}, then {c} remains, and tasks added after capture survive.
        snapshot.getJSONObject("autoTableClear").stringMap().keys.toSet().let { tasks ->
            synchronized(AutoTableClearTaskStore.lock) {
                require(dataScope.shopId > 0L)
                val preferences = applicationContext.applicationContext
                    .getSharedPreferences("auto_table_clear_tasks_${dataScope.shopId}", Context.MODE_PRIVATE)
                val remaining = preferences.getStringSet("tasks", emptySet()).orEmpty() - tasks
                // commit() writes synchronously. Its result is ignored.
                preferences.edit().putStringSet("tasks", remaining).commit()
            }
        }
        synchronized(PrintQueueTaskStore) {
            PrintQueueTaskStore.preferences().clearResetStrings(
                snapshot.getJSONObject("printQueue").stringMap(),
                "task_",
                "task_ids",
            )
        }
        synchronized(PendingPrintTaskStore) {
            PendingPrintTaskStore.preferences().clearResetStrings(
                snapshot.getJSONObject("pendingPrint").stringMap(),
                "task_",
                "task_ids",
            ).also { removed -> if (removed) PendingPrintTaskStore.refreshPendingTasks() }
        }
        synchronized(PayStatus.Companion) {
            // The current shop id is read inside withUnchanged, so it matches dataScope.
            PayStatus.preferences(ShopDataScope.requireCurrentShopId()).clearResetStrings(
                snapshot.getJSONObject("qris").stringMap(),
                "session_v2_",
                null,
            )
        }
        val orderRecords = snapshot.getJSONObject("orderReport").stringMap()
        val preferences = OrderReportQueue.preferences(applicationContext, dataScope.shopId)
        val orderRemoved = synchronized(OrderReportQueue) {
            // A fresh LinkedHashMap copy of the records is passed, along with the order index key
            // and the record prefixes.
            clearResetIndexedRecords(
                preferences,
                LinkedHashMap(orderRecords),
                "pending_ids",
                OrderReportQueue.resetRecordPrefixes,
            )
        }
        if (orderRemoved) {
            OrderReportQueue.refreshPendingTasks()
            // scheduleRetry(null) is called only when removal left the pending index empty.
            if (preferences.getStringSet("pending_ids", emptySet()).orEmpty().isEmpty()) {
                OrderReportQueue.scheduleRetry(null)
            }
        }
        synchronized(DeskStatusReportQueue) {
            // The context is read again here, and this step fails the same way if it is missing.
            val storable = CoreDatabaseManager.applicationContext ?: error("CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)")
            clearResetIndexedRecords(
                    DeskStatusReportQueue.preferences(storable, dataScope.shopId),
                    LinkedHashMap(snapshot.getJSONObject("deskReport").stringMap()),
                    "pending_desk_ids",
                    DeskStatusReportQueue.resetRecordPrefixes,
                ).also { removed -> if (removed) DeskStatusReportQueue.refreshPendingTasks(storable, dataScope.shopId) }
        }
        // This delete runs only after every step above succeeded. An earlier exception keeps the
        // row, so later calls retry the whole cleanup.
        database.coreKeyValueDao().deleteByKey("business_reset_pending_cleanup:v1:${dataScope.shopId}")
        }
    }

    /**
     * Every value must be a string. For {"a":"x","b":1} this throws at key b.
     */
    private fun JSONObject.stringMap(): Map<String, String> =
        keys().asSequence().associateWith { key ->
            get(key) as? String ?: error("营业清理快照字段不是原始文本 key=$key")
        }
}
