/*
 * Delivers device observations to consume one at a time, keeping only the newest value per binding
 * key. offer merges values into a per-token group under the lock and lazily starts a drain
 * coroutine for that group, which takes entries in insertion order until none remain. A newer
 * binding or a changed runtime owner clears all groups and cancels their drains, and a drain also
 * stops once the current binding or owner no longer matches.
 */
package com.selvero.xyxpos.sync.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 绑定变化时清理旧的观察，同一绑定内按键合并最新值后串行下发。
 */
class DeviceShopObservationQueue<B : Pair<*, *>, R : Triple<*, *, *>>(
    private val scope: CoroutineScope,
    private val bindingToken: (B) -> ShopDataScopeToken,
    private val currentBinding: () -> ShopDataScopeToken?,
    private val runtimeOwner: (R) -> Any,
    private val currentRuntimeOwner: () -> Any?,
    private val consume: suspend (R) -> Unit,
    private val failed: (R, Exception) -> Unit,
) {
    private val lock = Any()
    private val groups = linkedMapOf<ShopDataScopeToken, Pending<B, R>>()
    private var latestBinding: ShopDataScopeToken? = null

    fun offer(binding: B, source: R) {
        val token = bindingToken(binding)
        val owner = runtimeOwner(source)
        // An offer for a token that is no longer the current binding never reaches the queue.
        if (!scope.isActive || currentBinding() != token) return
        val pendingJobs = mutableListOf<Job>()
        var startedDrain: Job? = null
        synchronized(lock) {
            if (currentRuntimeOwner() !== owner) return
            val latest = latestBinding
            // Tokens from an older generation than the last accepted one are ignored, so a late
            // offer cannot clear the newer group.
            if (latest != null && latest.generation > token.generation) return
            // 同一绑定且队列不存在或所有者未变时保留现有队列
            val freshAfterClear = latest == token && groups[token]?.let { it.owner === owner } != false
            if (!freshAfterClear) {
                // Values are cleared first so a drain still running until its next check finds
                // nothing to deliver; the jobs are cancelled only after the lock is released.
                pendingJobs += groups.values.mapNotNull { pending ->
                    pending.values.clear()
                    pending.job
                }
                groups.clear()
                latestBinding = token
            }
            val pending = groups.getOrPut(token) { Pending(owner) }
            // A repeated binding key replaces the older value in place and keeps its position in
            // the delivery order.
            pending.values[binding] = source
            val currentJob = pending.job
            // At most one live drain per group; a finished job is replaced by a new one.
            if (currentJob == null || currentJob.isCompleted) {
                startedDrain = createDrain(token, pending)
            }
        }
        pendingJobs.forEach(Job::cancel)
        startedDrain?.start()
    }

    private fun createDrain(token: ShopDataScopeToken, pending: Pending<B, R>,): Job {
        // The job starts lazily so pending.job is set and the completion hook registered before
        // drain can run.
        val job = scope.launch(start = CoroutineStart.LAZY) { drain(token, pending) }
        pending.job = job
        job.invokeOnCompletion {
            // The group is removed only if it still belongs to this job, so a newer group under
            // the same token stays.
            synchronized(lock) { if (groups[token] === pending && pending.job === job) groups.remove(token) }
        }
        return job
    }

    private suspend fun drain(token: ShopDataScopeToken, pending: Pending<B, R>,) {
        while (true) {
            currentCoroutineContext().ensureActive()
            if (currentBinding() != token || currentRuntimeOwner() !== pending.owner) return
            val source =
                synchronized(lock) {
                    // A group that offer replaced or removed ends this drain.
                    if (groups[token] !== pending) return
                    val iterator = pending.values.entries.iterator()
                    if (!iterator.hasNext()) {
                        groups.remove(token)
                        return
                    }
                    val result = iterator.next()
                    val value = result.value
                    iterator.remove()
                    value
                }
            try {
                consume(source)
            } catch (error: CancellationException) {
                // This rethrows if the drain itself was cancelled; a cancellation thrown only
                // inside consume is reported as a failure and the loop continues.
                currentCoroutineContext().ensureActive()
                reportFailure(token, source, error,)
            } catch (error: Exception) {
                reportFailure(token, source, error,)
            }
        }
    }

    private fun reportFailure(
        token: ShopDataScopeToken,
        source: R,
        error: Exception,
    ) {
        try {
            failed(source, error,)
        } catch (callbackError: Exception) {
            if (callbackError !== error) error.addSuppressed(callbackError,)
            CoreLogger.e(
                "DeviceShopObservationQueue",
                "报告设备观察失败 binding=$token value=$source",
                error,
            )
        }
    }

    private class Pending<K : Any, V : Any>(val owner: Any,) {
        val values = linkedMapOf<K, V>()
        var job: Job? = null
    }
}
