package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskServiceLoadRuntimeSnapshot2
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Retries the server push batches whose handling failed (BackendPushRetryStore). One runner at a
 * time ([runnerRunning]); a [wake] while it runs ([runnerRequested]) makes it run one more round
 * (OrderSyncTaskServiceLoadRuntimeSnapshot2.retryPush). A round hands each due batch of the
 * current push identity, claimed again, to the push batch handler ([batchHandler], registered by
 * the push receiver) and completes it with the handler's result.
 */
internal object BackendPushRetryCoordinator {
    /** The batches claimed in the current round, by retry key, with their attempt ids. */
    class RetryRound {
        val map = LinkedHashMap<BackendPushRetryKey, String>()
    }

    val retryRound = RetryRound()

    val runnerRunning = AtomicBoolean(false)

    val runnerRequested = AtomicBoolean(false)

    /**
     * Handles one push batch again: (context, identity, batch number, payload) to whether it was
     * applied. Null while no push receiver is registered; due batches then stay stored.
     */
    @Volatile
    var batchHandler: (suspend (Context, BackendPushIdentity, String, String) -> Boolean)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("BackendPushRetryCoordinator"))

    fun wake(context: Context) {
        runnerRequested.set(true)
        if (!runnerRunning.compareAndSet(false, true)) return
        scope.launch(block = OrderSyncTaskServiceLoadRuntimeSnapshot2(context.applicationContext, null, 4))
    }

    /**
     * Retries the due batches of the current push identity, then waits for the next stored batch
     * to fall due, until none is left (or no handler is registered, or the identity changed).
     */
    suspend fun runRetryLoop(context: Context) {
        while (true) {
            val identity = XLog.resolve(context).takeIf { it.allowsCloudListener }?.identity ?: return
            BackendPushRetryStore.recoverEndedProcessClaims(context, identity)
            val handler = batchHandler
            val entries = BackendPushRetryStore.forIdentity(context, identity)
            if (entries.isEmpty()) return
            if (handler == null) {
                CoreLogger.w("BackendPushRetry", "no push batch handler registered, ${entries.size} batches kept")
                return
            }
            val now = System.currentTimeMillis()
            entries.filter { it.processingAttemptId.isNullOrBlank() && it.nextRetryAtMillis <= now }.forEach { entry ->
                retry(context, identity, entry, handler)
            }
            val nextDue = BackendPushRetryStore.forIdentity(context, identity)
                .filter { it.processingAttemptId.isNullOrBlank() }
                .minOfOrNull { it.nextRetryAtMillis }
                ?: return
            delay((nextDue - System.currentTimeMillis()).coerceAtLeast(0L))
        }
    }

    private suspend fun retry(
        context: Context,
        identity: BackendPushIdentity,
        entry: BackendPushRetryEntry,
        handler: suspend (Context, BackendPushIdentity, String, String) -> Boolean,
    ) {
        val claimed = claim(context, entry) ?: return
        synchronized(retryRound) { retryRound.map[claimed.key] = claimed.processingAttemptId.orEmpty() }
        val applied = try {
            handler(context, identity, claimed.batchNo, claimed.payload.orEmpty())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("BackendPushRetry", "push batch retry failed batchNo=${claimed.batchNo}", e)
            false
        }
        RealDataPushMessageDispatcher.completeTargetedBatch(
            context,
            identity,
            claimed.batchNo,
            applied,
            claimed.processingAttemptId,
        )
    }

    /** Claims a due entry for this process under a new attempt id; null when it changed meanwhile. */
    private fun claim(context: Context, entry: BackendPushRetryEntry): BackendPushRetryEntry? =
        synchronized(BackendPushRetryStore.storeLock) {
            val snapshot = BackendPushRetryStore.load(context)
            val current = snapshot.entries.firstOrNull { it.value.key == entry.key } ?: return null
            if (current.value != entry) return null
            val claimed = entry.copy(
                processingAttemptId = java.util.UUID.randomUUID().toString(),
                processingProcessId = com.selvero.xyxpos.core.util.CoreProcessIdentity.id,
            )
            snapshot.raw.put(current.index, BackendPushRetryStore.encode(claimed))
            BackendPushRetryStore.save(context, snapshot.raw)
            claimed
        }

    /**
     * Ends the handling of one push batch: a success (or a batch whose identity is no longer
     * current) leaves the store, a failure is kept for a later retry and the runner is woken.
     * Answers whether the stored entry of this attempt was changed.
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
        synchronized(retryRound) { retryRound.map.remove(key) }
        if (success) {
            val present = BackendPushRetryStore.forIdentity(context, identity)
                .any { it.key == key && (attemptId == null || it.processingAttemptId == attemptId) }
            BackendPushRetryStore.remove(context, key, attemptId)
            return present
        }
        if (attemptId.isNullOrBlank()) return false
        val marked = BackendPushRetryStore.markFailed(context, key, attemptId, reason)
        if (marked) wake(context)
        return marked
    }
}
