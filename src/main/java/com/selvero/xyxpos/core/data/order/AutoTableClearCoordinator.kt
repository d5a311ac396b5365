/*
 * Keeps delayed desk clears in two places: a per-shop preference string set, which survives
 * restarts, and the in-memory jobs map of running coroutines, both keyed by the task's encoded
 * JSON text. The apply calls and reconcileCurrentSettingsAsync return at once and do their work on
 * the background scope. schedule reads the settings, stores the task in place of any older one for
 * the same desk record, and then starts a delayed job. The job sends an automatic
 * DeskCleaningCommand and removes the stored entry only when the command succeeds. Every change to
 * the stored set runs under this object's monitor.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeskCleaningCommandExecution
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import com.selvero.xyxpos.core.data.order.resolveAutoTableClearSettlementDecision
import com.selvero.xyxpos.core.data.order.decodeAutoTableClearTasks
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Clears a desk on its own a set time after its order is settled, when the shop's order-flow
 * settings ask for it. Each scheduled clear is kept in the shop's preferences until it ran, so it
 * is scheduled again after a restart; [reconcileCurrentSettings] brings the jobs in line with the
 * current settings.
 */
object AutoTableClearCoordinator {
    /**
     * Preference key of the string set that holds one encoded task per scheduled clear.
     */
    private const val TASKS = "tasks"

    /**
     * SupervisorJob keeps one failed clear from cancelling the others, and the IO dispatcher suits
     * the blocking preference commits and database reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("AutoTableClear"))

    /** Running jobs by stored task text. */
    private val jobs = ConcurrentHashMap<String, Pair<Long, Job>>()

    private fun preferences(context: Context, shopId: Long): SharedPreferences {
        // A non-positive shop id throws here, so every caller that touches preferences rejects it.
        // Shop 12 uses the file auto_table_clear_12.
        require(shopId > 0L)
        return context.getSharedPreferences("auto_table_clear_$shopId", Context.MODE_PRIVATE)
    }

    /**
     * The encoded text is both the stored set entry and the jobs key, so a reschedule with a new
     * executeAtMillis gives a different entry.
     */
    private fun encode(task: AutoTableClearTask): String = JSONObject()
        .put("shopId", task.shopId)
        .put("deskId", task.deskId)
        .put("deskRecordId", task.deskRecordId)
        .put("executeAtMillis", task.executeAtMillis)
        .toString()

    /**
     * Entries that fail to decode, or that name another shop, are logged and left out of the
     * returned map.
     */
    private fun storedTasks(context: Context, shopId: Long): Map<String, AutoTableClearTask> =
        decodeAutoTableClearTasks(shopId, preferences(context, shopId).getStringSet(TASKS, emptySet()).orEmpty()) { raw, error ->
            CoreLogger.e("AutoTableClear", "自动清台任务无效 shopId=$shopId raw=$raw", error)
        }

    @Synchronized
    private fun removeStored(context: Context, shopId: Long, raw: String) {
        val preferences = preferences(context, shopId)
        // Builds a new set without raw and commits it synchronously. The lock keeps this from
        // interleaving with schedule's read-modify-write.
        preferences.edit().putStringSet(TASKS, preferences.getStringSet(TASKS, emptySet()).orEmpty() - raw).commit()
    }

    fun cancelJobsForShop(shopId: Long) {
        jobs.entries.filter { it.value.first == shopId }.forEach { (raw, entry) ->
            entry.second.cancel()
            // The two-argument remove drops the entry only if raw still maps to this same job.
            jobs.remove(raw, entry)
        }
    }

    @Synchronized
    fun clearPersistedTasksForShop(context: Context, shopId: Long) {
        // Only the stored set is wiped; running jobs are left alone, so reconcile cancels them
        // first.
        preferences(context, shopId).edit().remove(TASKS).commit()
    }

    fun applyPostSettlementPolicyAsync(context: Context, database: CoreRoomDatabase, orderId: Long, scopeToken: ShopDataScopeToken) {
        scope.launch {
            try {
                ShopDataScope.requireUnchanged(scopeToken)
                // A missing order, or one without a desk record, schedules nothing and logs
                // nothing.
                val order = database.orderInfoDao().getByIdForShop(orderId, scopeToken.shopId) ?: return@launch
                val deskRecordId = order.deskRecordId ?: return@launch
                schedule(context, database, scopeToken, deskRecordId)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                CoreLogger.e("AutoTableClear", "结算后清台安排失败 orderId=$orderId token=$scopeToken", error)
            }
        }
    }

    fun applyDeskRecordPolicyAsync(context: Context, database: CoreRoomDatabase, deskRecordId: Long, scopeToken: ShopDataScopeToken) {
        scope.launch {
            try {
                schedule(context, database, scopeToken, deskRecordId)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                CoreLogger.e("AutoTableClear", "桌台记录清台安排失败 deskRecordId=$deskRecordId token=$scopeToken", error)
            }
        }
    }

    /** Stores and starts the clear of [deskRecordId]'s desk when the settings ask for one. */
    private fun schedule(context: Context, database: CoreRoomDatabase, token: ShopDataScopeToken, deskRecordId: Long) {
        ShopDataScope.requireUnchanged(token)
        // A null delay means the settings do not ask for an automatic clear.
        val delayMinutes = resolveAutoTableClearSettlementDecision(ShopOrderFlowSettingsStore.read(database, token)).delayMinutes
            ?: return
        val record = database.deskRecordDao().getById(deskRecordId, token.shopId) ?: return
        val deskId = record.deskId ?: return
        // With a delay of 5 minutes, executeAt is now plus 5 × 60,000 = 300,000 ms.
        val task = AutoTableClearTask(token.shopId, deskId, deskRecordId, System.currentTimeMillis() + delayMinutes * 60_000L)
        val raw = encode(task)
        // Reading the stored set, dropping the tasks for the same record and writing the new one
        // happen under one lock, so no other writer slips in between.
        synchronized(this) {
            val preferences = preferences(context, token.shopId)
            // One clear per desk record: a newer schedule replaces the older one.
            val replaced = storedTasks(context, token.shopId).filterValues { it.deskRecordId == deskRecordId }.keys
            replaced.forEach { old -> jobs.remove(old)?.second?.cancel() }
            preferences.edit()
                .putStringSet(TASKS, preferences.getStringSet(TASKS, emptySet()).orEmpty() - replaced + raw)
                .commit()
        }
        // The job is started outside the lock. start waits on the delay only inside the coroutine.
        start(context, database, token, raw, task)
    }

    private fun start(context: Context, database: CoreRoomDatabase, token: ShopDataScopeToken, raw: String, task: AutoTableClearTask) {
        // The job starts lazily so that it is registered before it can run. If putIfAbsent finds a
        // job for the same text, the new one is cancelled before it ever starts, leaving one job
        // per task.
        val job = scope.launch(start = kotlinx.coroutines.CoroutineStart.LAZY) {
            try {
                // The delay is clamped at zero, so a task that came due during a restart runs at
                // once.
                delay((task.executeAtMillis - System.currentTimeMillis()).coerceAtLeast(0L))
                execute(context, database, token, raw, task)
            } finally {
                // Runs after a run that completed, failed or was cancelled once started, so a
                // finished task no longer counts as running for reconcile.
                jobs.remove(raw)
            }
        }
        val previous = jobs.putIfAbsent(raw, task.shopId to job)
        if (previous == null) job.start() else job.cancel()
    }

    private suspend fun execute(context: Context, database: CoreRoomDatabase, token: ShopDataScopeToken, raw: String, task: AutoTableClearTask) {
        try {
            ShopDataScope.requireUnchanged(token)
            // Each run gets a fresh command id. expectedRecordId ties the clear to the desk record
            // the task was scheduled for, and the null operator marks the clear as automatic.
            val command = DeskCleaningCommand(
                commandId = UUID.randomUUID().toString(),
                shopId = task.shopId,
                sourceSn = OrderSyncBridge.localSnProvider?.invoke().orEmpty(),
                deskId = task.deskId,
                expectedRecordId = task.deskRecordId,
                automatic = true,
                operatorId = null,
                operatorName = null,
                forceReset = false,
            )
            command.requireValid()
            // The lambda lets the execution check the shop scope again while it runs.
            DeskCleaningCommandExecution(
                command,
                token,
                System.nanoTime(),
                coroutineContext,
                { ShopDataScope.requireUnchanged(token) },
                database,
            ).invoke()
            // The stored entry is removed only after the command succeeded.
            removeStored(context, task.shopId, raw)
            CoreLogger.i("AutoTableClear", "自动清台完成 $task")
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            // The task stays stored, so the next reconcile schedules it again.
            CoreLogger.e("AutoTableClear", "自动清台失败 $task", error)
        }
    }

    /**
     * Drops every stored clear when the settings no longer ask for it; otherwise starts the
     * stored ones that are not running. With [clearConfiguredOnly] nothing is started.
     */
    fun reconcileCurrentSettings(token: ShopDataScopeToken, clearConfiguredOnly: Boolean, context: Context) {
        ShopDataScope.requireUnchanged(token)
        val database = com.selvero.xyxpos.core.data.db.CoreDatabaseManager.database
        val decision = resolveAutoTableClearSettlementDecision(ShopOrderFlowSettingsStore.read(database, token))
        // Turning the setting off cancels running jobs before it wipes the stored tasks.
        if (decision.delayMinutes == null) {
            cancelJobsForShop(token.shopId)
            clearPersistedTasksForShop(context, token.shopId)
            return
        }
        if (clearConfiguredOnly) return
        // start's putIfAbsent still guards a race with a job started elsewhere after the
        // containsKey check.
        storedTasks(context, token.shopId).forEach { (raw, task) ->
            if (!jobs.containsKey(raw)) start(context, database, token, raw, task)
        }
    }

    fun reconcileCurrentSettingsAsync(context: Context, token: ShopDataScopeToken, clearConfiguredOnly: Boolean) {
        scope.launch {
            try {
                // Cancellation is rethrown; any other failure is logged and goes no further.
                reconcileCurrentSettings(token, clearConfiguredOnly, context)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                CoreLogger.e("AutoTableClear", "清台设置应用失败 token=$token", error)
            }
        }
    }
}
