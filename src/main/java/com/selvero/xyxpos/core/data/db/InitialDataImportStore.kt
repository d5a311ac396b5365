/*
 * Keeps a per-shop "pending" boolean for the initial import in private SharedPreferences.
 * updatePending sets or clears it on the IO dispatcher, serialised per shop by a Mutex, and
 * re-checks cancellation and the caller's origin check between steps. completeConfirmed clears the
 * flag, logging rather than rethrowing ordinary failures, and pending reads it back.
 */
package com.selvero.xyxpos.core.data.db

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object InitialDataImportStore {
    private const val PREFS_NAME = "activation_import"

    // One lock per shop so that writes of the pending flag for a shop never overlap.
    private val writes = ConcurrentHashMap<Long, Mutex>()

    @JvmStatic
    fun pending(context: Context, shopId: Long): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("pending_$shopId", false)
    }

    /**
     * Clears the flag after a confirmed import, so the only failures that reach the caller are
     * cancellation and whatever ensureOrigin throws.
     */
    suspend fun completeConfirmed(
        context: Context,
        shopId: Long,
        confirmation: String,
        ensureOrigin: () -> Unit
    ) {
        try {
            updatePending(context, shopId, false, "初始化完成标记保存失败", ensureOrigin)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Re-checking here means a cancelled coroutine throws instead of logging the failure.
            currentCoroutineContext().ensureActive()
            ensureOrigin()
            CoreLogger.e(
                "DatabaseBootstrap",
                "正式导入已确认，初始化标记清理失败 shopId=$shopId confirmation=$confirmation，保留已有记录及下次恢复责任",
                error
            )
        }
    }

    // Sets or clears the pending flag of a shop; cancellation and the origin check are re-run between steps.
    internal suspend fun updatePending(
        context: Context,
        shopId: Long,
        pending: Boolean,
        failureDescription: String,
        validateOrigin: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // Zero or negative shop ids throw IllegalArgumentException before any preference is
            // touched.
            require(shopId > 0)
            ensureActive()
            validateOrigin()
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ensureActive()
            validateOrigin()
            val editor = if (pending) {
                prefs.edit().putBoolean("pending_$shopId", true)
            } else {
                // Clearing removes the key instead of writing false, which pending() still reads
                // as false.
                prefs.edit().remove("pending_$shopId")
            }
            ensureActive()
            validateOrigin()
            val lock = writes.getOrPut(shopId) { Mutex() }
            lock.withLock {
                ensureActive()
                validateOrigin()
                // The prior value is read only to enrich the failure message.
                val previous = prefs.getBoolean("pending_$shopId", false)
                // commit() is synchronous and reports failure by returning false, which becomes an
                // exception with a localized message.
                if (!editor.commit()) {
                    throw IllegalStateException(
                        context.getString(R.string.initial_import_record_save_failed),
                        IllegalStateException("$failureDescription shopId=$shopId wasPending=$previous pending=$pending")
                    )
                }
                ensureActive()
                validateOrigin()
            }
        }
    }
}
