package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.order.encodeResetIndexedRecord
import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.AttemptBudget
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.data.order.encodeResetIndexedRecord
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Desk status reports waiting for the backend, one shop's queue in its own preferences file: the
 * desk ids under "pending_desk_ids" and, per desk, the latest DESK request with its attempt count
 * and last error under [resetRecordPrefixes] + desk id. A newer status of a desk replaces the one
 * still queued. Failed sends count against [roundBudget]; a desk that used up its round waits until
 * the budget is cleared.
 */
object DeskStatusReportQueue {
    private const val PENDING_IDS = "pending_desk_ids"
    private const val REQUEST = "desk_request_"
    private const val ATTEMPTS = "desk_attempts_"
    private const val ERROR = "desk_error_"
    private const val MAX_ATTEMPTS_PER_ROUND = 3

    val resetRecordPrefixes = listOf(REQUEST, ATTEMPTS, ERROR)

    val roundBudget = AttemptBudget(MAX_ATTEMPTS_PER_ROUND)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("DeskStatusReportQueue"))

    val _pendingTasks = MutableStateFlow<List<String>>(emptyList())
    val pendingTasks: StateFlow<List<String>> = _pendingTasks.asStateFlow()

    private fun context(): Context = requireNotNull(CoreDatabaseManager.applicationContext) {
        "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
    }

    fun preferences(context: Context, shopId: Long): SharedPreferences {
        require(shopId > 0L)
        return context.getSharedPreferences("desk_status_report_queue_$shopId", Context.MODE_PRIVATE)
    }

    /** The shop's records by desk id, in the form reset cleanup compares them in. */
    @Synchronized
    fun captureResetSnapshot(shopId: Long): Map<String, String> {
        val preferences = preferences(context(), shopId)
        val all = preferences.all
        return preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted().associateWith { deskId ->
            encodeResetIndexedRecord(all, deskId, resetRecordPrefixes.filter { all.containsKey(it + deskId) })
        }
    }

    /** Mirrors the queue of [shopId] while it is the current shop. */
    @Synchronized
    fun refreshPendingTasks(context: Context, shopId: Long) {
        if (ShopDataScope.captureTokenOrNull()?.shopId != shopId) return
        _pendingTasks.value = preferences(context, shopId).getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted()
    }

    /**
     * Queues the current status of the desk that [orderId] sits on. An order without a desk record
     * has no desk to report; false when the order or its desk is missing or the queue could not be
     * written.
     */
    fun enqueueCurrentForOrder(database: CoreRoomDatabase, token: ShopDataScopeToken, orderId: Long): Boolean {
        val shopId = token.shopId
        val order = ShopDataScope.withUnchanged(token) { database.orderInfoDao().getByIdForShop(orderId, shopId) }
            ?: return false
        val recordId = order.deskRecordId ?: return true
        val request = ShopDataScope.withUnchanged(token) {
            val record = database.deskRecordDao().getById(recordId, shopId) ?: return@withUnchanged null
            val desk = record.deskId?.let { database.deskInfoDao().getById(it, shopId) } ?: return@withUnchanged null
            KdsStateStore.request(desk, record, token, true)
        } ?: return false
        val deskId = request.getJSONObject("body").getJSONObject("desk").getLongValue("id").toString()
        val context = context()
        val written = synchronized(this) {
            val preferences = preferences(context, shopId)
            preferences.edit()
                .putStringSet(PENDING_IDS, preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty() + deskId)
                .putString(REQUEST + deskId, request.toJSONString())
                .remove(ATTEMPTS + deskId)
                .remove(ERROR + deskId)
                .commit()
        }
        roundBudget.map.remove(deskId)
        refreshPendingTasks(context, shopId)
        if (written) scheduleProcess()
        return written
    }

    /** Runs a pass in the background. */
    fun scheduleProcess() {
        scope.launch { processPending() }
    }

    /** Runs a pass now, on the caller's thread. */
    fun flushPending() {
        processPending()
    }

    /** Sends every queued status of the current shop; a failure leaves it queued for a later pass. */
    fun processPending() {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val context = context()
        val preferences = preferences(context, token.shopId)
        for (deskId in preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted()) {
            if ((roundBudget.map[deskId] ?: 0) >= MAX_ATTEMPTS_PER_ROUND) continue
            val raw = preferences.getString(REQUEST + deskId, null)
            try {
                if (raw != null) {
                    ConfirmedLocalMutation.submitCapturedRequest(JSON.parseObject(raw), CoreDatabaseManager.getDatabase(), token)
                }
                ShopDataScope.requireUnchanged(token)
                synchronized(this) {
                    // A status queued again while this one was in flight stays queued.
                    if (preferences.getString(REQUEST + deskId, null) == raw) {
                        preferences.edit()
                            .putStringSet(PENDING_IDS, preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty() - deskId)
                            .remove(REQUEST + deskId)
                            .remove(ATTEMPTS + deskId)
                            .remove(ERROR + deskId)
                            .commit()
                    }
                }
                roundBudget.map.remove(deskId)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                synchronized(this) {
                    preferences.edit()
                        .putInt(ATTEMPTS + deskId, preferences.getInt(ATTEMPTS + deskId, 0) + 1)
                        .putString(ERROR + deskId, error.toString())
                        .commit()
                }
                roundBudget.failed(deskId, error)
                CoreLogger.e("DeskStatusReportQueue", "desk status report failed shopId=${token.shopId} deskId=$deskId", error)
            }
        }
        refreshPendingTasks(context, token.shopId)
    }
}
