package com.selvero.xyxpos.ordersystem.realdata

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.lifecycle.AppViewModelStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreProcessIdentity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLoadRuntimeSnapshot2
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Retries the backend push batches whose handling failed (BackendPushRetryStore): a due, unclaimed
 * batch of the current push identity is claimed again and handed back to the push business
 * service, at most three times per retry round (a rebind of the push service starts a new round);
 * its handler's result comes back through complete.
 */
internal object BackendPushRetryCoordinator {
    val runnerRequested = AtomicBoolean(false)
    val runnerRunning = AtomicBoolean(false)

    /** Attempts per batch key in the current round (AppViewModelStore.hasRemaining: under three). */
    val retryRound = AppViewModelStore(0)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("BackendPushRetry"))

    /** Job id of the push business work (a value the code does not tell; chosen). */
    private const val PUSH_BUSINESS_JOB_ID = 0x5055

    /** Asks for a retry pass; only one runner (OrderSyncTaskServiceLoadRuntimeSnapshot2 kind 4) runs. */
    fun wake(context: Context) {
        runnerRequested.set(true)
        if (!runnerRunning.compareAndSet(false, true)) return
        scope.launch(block = OrderSyncTaskServiceLoadRuntimeSnapshot2(context.applicationContext, null, 4))
    }

    /**
     * Hands every due batch of the current identity back to the push business service, waiting
     * for the next due time, until no unclaimed batch with attempts left remains or the device no
     * longer listens to the cloud.
     */
    suspend fun runRetryLoop(context: Context) {
        val appContext = context.applicationContext
        while (true) {
            val access = XLog.resolve(appContext)
            val identity = access.identity
            if (!access.allowsCloudListener || identity == null) return
            BackendPushRetryStore.recoverEndedProcessClaims(appContext, identity)
            val waiting = BackendPushRetryStore.forIdentity(appContext, identity).filter { entry ->
                entry.processingAttemptId.isNullOrBlank() && retryRound.hasRemaining(entry.key)
            }
            if (waiting.isEmpty()) return
            val now = System.currentTimeMillis()
            val due = waiting.filter { it.nextRetryAtMillis <= now }
            if (due.isEmpty()) {
                delay(waiting.minOf { it.nextRetryAtMillis } - now)
                continue
            }
            due.forEach { entry -> redeliver(appContext, entry) }
        }
    }

    /** Claims entry with a fresh attempt and enqueues it to the push business service. */
    private fun redeliver(context: Context, entry: BackendPushRetryEntry) {
        val attemptId = UUID.randomUUID().toString()
        val claimed = synchronized(BackendPushRetryStore.storeLock) {
            val snapshot = BackendPushRetryStore.load(context)
            val current = snapshot.entries.firstOrNull { it.value.key == entry.key } ?: return@synchronized null
            if (!current.value.processingAttemptId.isNullOrBlank()) return@synchronized null
            val next = current.value.copy(processingAttemptId = attemptId, processingProcessId = CoreProcessIdentity.id)
            snapshot.raw.put(current.index, BackendPushRetryStore.encode(next))
            BackendPushRetryStore.save(context, snapshot.raw)
            next
        } ?: return
        synchronized(retryRound) {
            retryRound.map[claimed.key] = ((retryRound.map[claimed.key] as Int?) ?: 0) + 1
        }
        val work = Intent()
            .putExtra("extra_batch_no", claimed.batchNo)
            .putExtra("extra_payload", claimed.payload)
            .putExtra("extra_attempt_id", attemptId)
        work.putBackendPushIdentity(claimed.identity)
        try {
            JobIntentService.enqueueWork(
                context,
                ComponentName(context, "com.selvero.xyxpos.ordersystem.realdata.RealDataPushBusinessService"),
                PUSH_BUSINESS_JOB_ID,
                work,
            )
        } catch (e: Exception) {
            CoreLogger.e("BackendPushRetry", "推送重试投递失败 batchNo=${claimed.batchNo}", e)
            BackendPushRetryStore.markFailed(context, claimed.key, attemptId, "retry_enqueue_failed")
        }
    }

    /**
     * The handler's result for batchNo of identity under attemptId: a success removes the batch,
     * a failure puts it back on the backoff schedule and wakes the runner. True when the stored
     * batch was still this attempt's (or, with no attempt id, was stored at all).
     */
    fun complete(
        context: Context,
        identity: BackendPushIdentity,
        batchNo: String,
        success: Boolean,
        attemptId: String?,
        reason: String,
    ): Boolean {
        val key = backendPushRetryKey(identity, batchNo)
        val applied = if (success) {
            synchronized(BackendPushRetryStore.storeLock) {
                val held = BackendPushRetryStore.load(context).entries.any {
                    it.value.key == key && (attemptId == null || it.value.processingAttemptId == attemptId)
                }
                if (held) BackendPushRetryStore.remove(context, key, attemptId)
                held
            }
        } else {
            !attemptId.isNullOrBlank() && BackendPushRetryStore.markFailed(context, key, attemptId, reason)
        }
        if (!success && applied) wake(context)
        return applied
    }
}
