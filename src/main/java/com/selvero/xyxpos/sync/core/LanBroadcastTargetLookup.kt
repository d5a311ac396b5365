/*
 * Reads the local broadcast addresses on a background daemon thread and lets callers that arrive
 * while a read is running share it. begin() creates a FutureTask under a lock only when no
 * unfinished task exists. It then hands the task to the executor outside the lock and returns the
 * future for callers to wait on. If the executor refuses the task, the task is cancelled and the
 * failure is logged.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.order.Toaster

import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class LanBroadcastTargetLookup(
    internal val readTargets: () -> List<String> = ::readLocalBroadcastTargets,
    private val executor: Executor = readers
) {
    companion object {
        /**
         * Zero core threads, one maximum and a SynchronousQueue mean a task offered while the one
         * thread is busy is rejected, not queued. The idle thread ends after 30 seconds.
         */
        private val readers = ThreadPoolExecutor(
            0,
            1,
            30,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            ThreadFactory { runnable ->
                Thread(runnable, "lan-broadcast-addresses").apply {
                    isDaemon = true
                }
            }
        )

        val Shared: LanBroadcastTargetLookup = LanBroadcastTargetLookup()
    }

    private val admission = Any()
    /**
     * Guarded by admission. It keeps the last task even after that task finishes.
     */
    private var inFlight: FutureTask<List<String>>? = null

    // Callers share the read that is still running instead of starting another one.
    internal fun begin(diagnosticContext: String): FutureTask<List<String>> {
        var createdTask: FutureTask<List<String>>? = null
        synchronized(admission) {
            // A done task (completed, failed or cancelled) is never reused, so the first call
            // after completion starts a new read.
            val admitted = inFlight?.takeUnless { it.isDone }
            if (admitted != null) return admitted
            val readTask = FutureTask(Callable {
                readTargets()
            })
            inFlight = readTask
            createdTask = readTask
        }
        val task = requireNotNull(createdTask)
        try {
            // Submitting outside the lock keeps admission free while the executor runs or rejects
            // the task.
            executor.execute(task)
        } catch (error: Exception) {
            // Cancelling stops waiters on get() from blocking forever and makes isDone true, so
            // the next begin retries.
            task.cancel(false)
            Toaster.logSyncFailure(
                "LanSyncLocator",
                "广播网卡候选调度失败",
                diagnosticContext,
                error
            )
        }
        return task
    }
}

/**
 * Broadcast addresses of the interfaces that are up and not loopback, e.g. 192.168.1.255.
 */
private fun readLocalBroadcastTargets(): List<String> =
    java.net.NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
        .flatMap { networkInterface -> networkInterface.interfaceAddresses.orEmpty() }
        .mapNotNull { interfaceAddress -> interfaceAddress.broadcast?.hostAddress }
        .distinct()
