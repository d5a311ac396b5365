package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.data.order.encodeResetIndexedRecord
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Order reports waiting for the backend, one shop's queue in its own preferences file: the order
 * numbers under "pending_ids" and each report's body, attempt count and last error under
 * [resetRecordPrefixes] + order number. [pendingTasks] mirrors the current shop's queue for the
 * settings page.
 */
object OrderReportQueue {
    private const val PENDING_IDS = "pending_ids"
    private const val BODY = "order_body_"
    private const val ATTEMPTS = "order_attempts_"
    private const val ERROR = "order_error_"

    val resetRecordPrefixes = listOf(BODY, ATTEMPTS, ERROR)

    /** Waits after a failed pass: 30 s, then 2 min, then 10 min for every further pass. */
    private val retryDelaysMs = listOf(30_000L, 120_000L, 600_000L)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("OrderReportQueue"))
    private var retryJob: Job? = null
    private var failedPasses = 0

    private val _pendingTasks = MutableStateFlow<List<String>>(emptyList())
    val pendingTasks: StateFlow<List<String>> = _pendingTasks.asStateFlow()

    private fun context(): Context = requireNotNull(CoreDatabaseManager.applicationContext) {
        "CoreDatabaseManager 缺少应用上下文，请先在 Application 中调用 prepare(context)"
    }

    fun preferences(context: Context, shopId: Long): SharedPreferences {
        require(shopId > 0L)
        return context.getSharedPreferences("order_report_queue_$shopId", Context.MODE_PRIVATE)
    }

    /** The current shop's records by order number, in the form reset cleanup compares them in. */
    @Synchronized
    fun captureResetSnapshot(shopId: Long): Map<String, String> {
        val preferences = preferences(context(), shopId)
        val all = preferences.all
        return preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted().associateWith { orderNo ->
            encodeResetIndexedRecord(all, orderNo, resetRecordPrefixes.filter { all.containsKey(it + orderNo) })
        }
    }

    @Synchronized
    fun refreshPendingTasks() {
        val shopId = ShopDataScope.captureTokenOrNull()?.shopId
        _pendingTasks.value = if (shopId == null || shopId <= 0L) {
            emptyList()
        } else {
            preferences(context(), shopId).getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted()
        }
    }

    /** Drops the shop's whole queue; true once the empty queue is written. */
    @Synchronized
    fun clearForDeviceUnbind(shopId: Long): Boolean {
        if (shopId <= 0L) return true
        retryJob?.cancel()
        retryJob = null
        failedPasses = 0
        val cleared = preferences(context(), shopId).edit().clear().commit()
        refreshPendingTasks()
        return cleared
    }

    /** Runs a pass after [delayMs]; null cancels the pass that is waiting. */
    @Synchronized
    fun scheduleRetry(delayMs: Long?) {
        retryJob?.cancel()
        retryJob = delayMs?.let { wait ->
            scope.launch {
                delay(wait)
                processPending()
            }
        }
    }

    /** The last failure recorded for [orderNo]'s report in the current shop's queue; "" when none. */
    @Synchronized
    fun lastError(orderNo: String): String {
        val shopId = ShopDataScope.captureTokenOrNull()?.shopId ?: return ""
        return preferences(context(), shopId).getString(ERROR + orderNo, null).orEmpty()
    }

    /** Drops the reports of [orderNos] from the current shop's queue (the recovery list's delete). */
    @Synchronized
    fun remove(orderNos: Collection<String>) {
        val shopId = ShopDataScope.captureTokenOrNull()?.shopId ?: return
        val preferences = preferences(context(), shopId)
        val editor = preferences.edit()
            .putStringSet(PENDING_IDS, preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty() - orderNos.toSet())
        for (orderNo in orderNos) resetRecordPrefixes.forEach { editor.remove(it + orderNo) }
        editor.commit()
        refreshPendingTasks()
    }

    /**
     * Sends every queued report of the current shop ([onlyOrderNo]: that one alone); a failure
     * leaves it queued for a later pass.
     */
    fun processPending(onlyOrderNo: String? = null) {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val preferences = preferences(context(), token.shopId)
        var failed = false
        for (orderNo in preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty().sorted()) {
            if (onlyOrderNo != null && orderNo != onlyOrderNo) continue
            val body = preferences.getString(BODY + orderNo, null)
            try {
                if (body != null) {
                    val text = CoreNetwork.createService(OrderReportApiService::class.java, CoreNetwork.defaultConfig.defaultBaseUrl)
                        .submitOrderReport(body.toRequestBody(CoreRequestBodyFactory.JSON_MEDIA_TYPE))
                        .timeout(10L, TimeUnit.SECONDS)
                        .blockingGet()
                        .use { it.string() }
                    val result = Toaster.parse(text)
                    check(result.result != OrderReportSyncResult.FAILED) { result.message }
                }
                ShopDataScope.requireUnchanged(token)
                synchronized(this) {
                    // A body written again while this report was in flight stays queued.
                    if (preferences.getString(BODY + orderNo, null) == body) {
                        preferences.edit()
                            .putStringSet(PENDING_IDS, preferences.getStringSet(PENDING_IDS, emptySet()).orEmpty() - orderNo)
                            .remove(BODY + orderNo)
                            .remove(ATTEMPTS + orderNo)
                            .remove(ERROR + orderNo)
                            .commit()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                failed = true
                synchronized(this) {
                    preferences.edit()
                        .putInt(ATTEMPTS + orderNo, preferences.getInt(ATTEMPTS + orderNo, 0) + 1)
                        .putString(ERROR + orderNo, error.toString())
                        .commit()
                }
                CoreLogger.e("OrderReportQueue", "order report failed shopId=${token.shopId} orderNo=$orderNo", error)
            }
        }
        refreshPendingTasks()
        synchronized(this) {
            if (failed) {
                scheduleRetry(retryDelaysMs[minOf(failedPasses, retryDelaysMs.lastIndex)])
                failedPasses++
            } else {
                failedPasses = 0
            }
        }
    }
}
