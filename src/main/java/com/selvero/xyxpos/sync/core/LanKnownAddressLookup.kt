/*
 * Runs one read of previously recorded addresses at a time on a shared pool of up to four threads,
 * keyed by shop id, serial and location address. begin inspects the in-flight task under a lock.
 * An unfinished task for the same source is handed back, and one for another source yields null.
 * Otherwise a new task that reads and resolves the addresses is recorded, then submitted after the
 * lock is released. Callers take results from the returned FutureTask.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.core.log.CoreLogger
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 在有界线程池中读取历史探测地址。同一来源的读取尚未结束时复用该任务；
 * 其他来源的读取尚未结束时不发起新读取并返回 null。
 */
internal class LanKnownAddressLookup(
    private val executor: Executor = readers,
    private val readAddresses: () -> List<String>
) {
    private data class Source(val shopId: Long?, val sn: String, val address: String)

    private val admission = Any()
    private var inFlight: Pair<Source, FutureTask<List<InetAddress>>>? = null

    fun begin(
        profile: SyncDeviceProfile,
        location: SyncDeviceLocation,
        diagnosticContext: String
    ): FutureTask<List<InetAddress>>? {
        val source = Source(profile.shopId, profile.sn, location.address)
        var started: FutureTask<List<InetAddress>>? = null
        val task = synchronized(admission) {
            val current = inFlight
            // A finished task, including a failed or cancelled one, no longer blocks, so the next
            // call starts a fresh read.
            if (current != null && !current.second.isDone) {
                current.takeIf { it.first == source }?.second
            } else {
                // Addresses are resolved here too, so a slow lookup never holds up the caller.
                FutureTask(Callable {
                    // Each string is trimmed and resolved on its own, and one that fails to
                    // resolve is dropped instead of failing the whole list.
                    readAddresses().mapNotNull { address ->
                        runCatching { InetAddress.getByName(address.trim()) }.getOrNull()
                    }
                }).also {
                    inFlight = source to it
                    started = it
                }
            }
        }
        started?.let { newTask ->
            try {
                executor.execute(newTask)
            } catch (error: Exception) {
                // With a SynchronousQueue and at most four threads, a submission made while every
                // thread is busy is rejected. Cancelling marks the task done, so waiters get a
                // CancellationException and the next begin can start over.
                newTask.cancel(false)
                CoreLogger.e(
                    "LanSyncLocator",
                    "历史探测地址调度失败 source=$source $diagnosticContext",
                    error
                )
            }
        }
        return task
    }

    internal companion object {
        private val readers = ThreadPoolExecutor(
            0,
            4,
            30,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            LanSyncTransportCompanionThreadFactory(LanKnownAddressLookup::class.java.simpleName, AtomicInteger(0), null)
        )
    }
}
