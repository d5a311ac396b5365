/*
 * Runs subnet target reading for one local address at a time on a single background thread shared
 * by all instances, with Shared as the default instance. begin holds the lock only to inspect or
 * record the in-flight task. An unfinished task for the same address is returned, one for another
 * address gives null, and otherwise a new FutureTask is recorded. That task is then submitted
 * outside the lock.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

/**
 * 在单线程执行器中读取本机所在子网的补扫目标。同一本机地址的读取尚未结束时复用该任务；
 * 其他地址的读取尚未结束时不发起新读取并返回 null。
 */
internal class LanSubnetProbeLookup(
    private val executor: Executor = sharedExecutor,
    private val readTargets: (String) -> List<InetAddress> = ::resolveLocalSubnetProbeTargets
) {
    private val admission = Any()
    private var inFlight: Pair<String, FutureTask<List<InetAddress>>>? = null

    internal fun begin(localAddress: String, diagnosticContext: String?): FutureTask<List<InetAddress>>? {
        var started: FutureTask<List<InetAddress>>? = null
        val task = synchronized(admission) {
            val current = inFlight
            if (current != null && !current.second.isDone) {
                current.takeIf { it.first == localAddress }?.second
            } else {
                FutureTask(
                    Callable { readTargets(localAddress) }
                ).also {
                    inFlight = localAddress to it
                    started = it
                }
            }
        }
        started?.let { newTask ->
            try {
                executor.execute(newTask)
            } catch (error: Exception) {
                // Cancelling a rejected task marks it done, so waiters get a CancellationException
                // and the next begin schedules a new read.
                newTask.cancel(false)
                CoreLogger.e(
                    "LanSyncLocator",
                    "辅助子网读取调度失败 localAddress=$localAddress $diagnosticContext",
                    error
                )
            }
        }
        return task
    }

    companion object {
        /**
         * Reads run one after another on this thread. Its queue is unbounded, so execute rejects
         * only after shutdown.
         */
        private val sharedExecutor: ExecutorService = Executors.newSingleThreadExecutor(
            LanSyncTransportCompanionThreadFactory(LanSubnetProbeLookup::class.java.simpleName, java.util.concurrent.atomic.AtomicInteger(0), null)
        )
        val Shared = LanSubnetProbeLookup()
    }
}
