package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreProcessIdentity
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
 * Retries backend push batches whose handling failed (BackendPushRetryStore). One runner at a time
 * (the order-sync service's retry task) goes through retry rounds: for this device's current push
 * identity, claims left by ended processes are released, and every unclaimed entry that is due is
 * claimed again under a fresh attempt id and handed out through [retryRound], from which the push
 * dispatcher takes it as its retry entry; [complete] settles a batch's attempt.
 */
internal object BackendPushRetryCoordinator {
    /** The entries claimed in the current round, by retry key; locked while read or changed. */
    class RetryRound {
        val map = LinkedHashMap<BackendPushRetryKey, BackendPushRetryEntry>()
    }

    val retryRound = RetryRound()
    val runnerRequested = AtomicBoolean(false)
    val runnerRunning = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("BackendPushRetry"))

    /** Asks for a retry pass; starts the runner unless one runs, which then makes another pass. */
    fun wake(context: Context) {
        val appContext = context.applicationContext
        runnerRequested.set(true)
        if (!runnerRunning.compareAndSet(false, true)) return
        scope.launch { OrderSyncTaskServiceLoadRuntimeSnapshot2(appContext, null, 4).invoke(this) }
    }

    /**
     * One retry pass for the current push identity; waits for the earliest entry that is not due
     * yet and claims it in the same pass. Without a listening identity nothing is retried.
     */
    suspend fun runRetryLoop(context: Context) {
        val appContext = context.applicationContext
        val access = XLog.resolve(appContext)
        val identity = access.identity
        if (identity == null || !access.allowsCloudListener) return
        BackendPushRetryStore.recoverEndedProcessClaims(appContext, identity)
        while (true) {
            val now = System.currentTimeMillis()
            val waiting = BackendPushRetryStore.forIdentity(appContext, identity)
                .filter { it.processingAttemptId.isNullOrBlank() }
            if (waiting.isEmpty()) return
            val due = waiting.filter { it.nextRetryAtMillis <= now }
            if (due.isEmpty()) {
                delay(waiting.minOf { it.nextRetryAtMillis } - now)
                if (!XLog.isCurrentIdentity(appContext, identity)) return
                continue
            }
            val claimed = claim(appContext, due)
            synchronized(retryRound) {
                claimed.forEach { retryRound.map[it.key] = it }
            }
            CoreLogger.i("BackendPushRetry", "retry round claimed=${claimed.map { it.batchNo }} shopId=${identity.shopId}")
            return
        }
    }

    /**
     * Settles the attempt [attemptId] of [batchNo]: a success removes the entry, a failure counts a
     * retry and wakes the runner. False when the attempt no longer owns the entry.
     */
    fun complete(
        context: Context,
        identity: BackendPushIdentity,
        batchNo: String,
        success: Boolean,
        attemptId: String?,
        error: String,
    ): Boolean {
        val appContext = context.applicationContext
        val key = backendPushRetryKey(identity, batchNo)
        synchronized(retryRound) {
            if (retryRound.map[key]?.processingAttemptId == attemptId) retryRound.map.remove(key)
        }
        if (attemptId.isNullOrBlank()) return false
        return if (success) {
            val owned = BackendPushRetryStore.forIdentity(appContext, identity)
                .any { it.key == key && it.processingAttemptId == attemptId }
            if (owned) BackendPushRetryStore.remove(appContext, key, attemptId)
            owned
        } else {
            BackendPushRetryStore.markFailed(appContext, key, attemptId, error).also { applied ->
                if (applied) wake(appContext)
            }
        }
    }

    /** Claims [entries] in the store for this process; an entry claimed meanwhile is left out. */
    private fun claim(context: Context, entries: List<BackendPushRetryEntry>): List<BackendPushRetryEntry> =
        synchronized(BackendPushRetryStore.storeLock) {
            val snapshot = BackendPushRetryStore.load(context)
            val claimed = entries.mapNotNull { entry ->
                val stored = snapshot.entries.firstOrNull { it.value.key == entry.key } ?: return@mapNotNull null
                if (!stored.value.processingAttemptId.isNullOrBlank()) return@mapNotNull null
                stored.value.copy(
                    processingAttemptId = UUID.randomUUID().toString(),
                    processingProcessId = CoreProcessIdentity.id,
                ).also { snapshot.raw.put(stored.index, BackendPushRetryStore.encode(it)) }
            }
            if (claimed.isNotEmpty()) BackendPushRetryStore.save(context, snapshot.raw)
            claimed
        }
}
