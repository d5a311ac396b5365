/*
 * Runs versioned jobs on an executor, with at most parallelism running at once and a single job
 * waiting. A submission older than the highest version seen is refused, and a newer one evicts the
 * waiting job. A job's deferred gets the block's result only if its version is still the latest
 * when it finishes; refused, evicted, failed or stale jobs complete with null. Every admitted job
 * takes a slot that finish releases and hands to the waiting job.
 */
package com.selvero.xyxpos.core.network

import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class CoreConnectivityRefreshQueue(
    private val parallelism: Int,
    private val executor: Executor,
    private val onFailure: (String, Throwable) -> Unit,
) {
    private val admission = Any()
    /**
     * Starting at the minimum lets any first version in; equal versions are accepted because only
     * a strictly smaller one is refused.
     */
    private var latestVersion = Long.MIN_VALUE
    private var active = 0
    private var pending: SyncLogRateLimiter? = null

    fun submit(version: Long, context: String, block: () -> Any?): CompletableDeferred<Any?> {
        val scheduled = SyncLogRateLimiter(version, context, block)
        var immediate: SyncLogRateLimiter? = null
        var retired: SyncLogRateLimiter? = null
        var accepted = true

        synchronized(admission) {
            // With latestVersion 5, submitting 4 is refused and submitting 5 is accepted.
            if (version < latestVersion) {
                accepted = false
            } else {
                latestVersion = version

                // 较新的提交替换等待中的旧刷新，过期提交不能改写最新版本
                retired = pending
                pending = null

                // With parallelism 2 and two jobs active, the new job waits in pending.
                if (active < parallelism) {
                    ++active
                    immediate = scheduled
                } else {
                    pending = scheduled
                }
            }
        }

        // 被取代的旧刷新以空结果完成
        retired?.states?.complete(null)
        // Completions and dispatch happen outside the lock, so deferred continuations and the
        // executor never run while admission is held.
        if (!accepted) scheduled.states.complete(null)
        immediate?.let(::dispatch)
        return scheduled.states
    }

    fun dispatch(scheduled: SyncLogRateLimiter) {
        // Tells an execute call that failed before the task started apart from an exception thrown
        // by a task that an inline executor already ran and finished.
        val dispatched = AtomicBoolean(false)
        try {
            executor.execute {
                dispatched.set(true)
                runCatching { scheduled.block() }.onFailure { onFailure(
                    "${scheduled.lock} version=${scheduled.intervalMillis} stage=worker",
                    it,
                ) }.also {
                    finish(scheduled, it.getOrNull())
                }
            }
        } catch (failure: Exception) {
            // worker 已接管失败发布和队列推进；提交前失败也不能留下活跃槽位
            if (dispatched.get()) throw failure

            try {
                onFailure(
                    "${scheduled.lock} version=${scheduled.intervalMillis} stage=schedule",
                    failure,
                )
            } finally {
                // The slot is released even if onFailure throws, so a scheduling failure cannot
                // leave active counting a job that never runs.
                finish(scheduled, null)
            }
        }
    }

    fun finish(scheduled: SyncLogRateLimiter, result: Any?) {
        var next: SyncLogRateLimiter? = null
        var finalCompletion = false
        synchronized(admission) {
            // A job at version 3 that finishes after version 4 was submitted completes with null.
            finalCompletion = scheduled.intervalMillis == latestVersion
            --active
            // The waiting job takes over the freed slot directly, so active ends up unchanged.
            pending?.let {
                // 前一刷新完成后才进入下一轮次
                pending = null
                ++active
                next = it
            }
        }

        // 仅最新版本的结果交给等待者
        scheduled.states.complete(if (finalCompletion) result else null)
        next?.let(::dispatch)
    }
}
