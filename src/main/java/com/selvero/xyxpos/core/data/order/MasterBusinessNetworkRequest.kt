/*
 * Runs a blocking Retrofit call on a shared IO supervisor scope while the calling coroutine
 * suspends, and carries the current CoreRequestBudget deadline into the worker. Cancellation can
 * arrive from the caller's coroutine or from the callback registered with
 * MasterBusinessHandoff.execution, and either path cancels both the call and the worker job. The
 * reservation from trackNetworkRequest is finished by the worker's finally once the worker has
 * launched, and otherwise by the outer finally.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.CoreRequestBudget
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call

internal object MasterBusinessNetworkRequest {
    private val requestScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineName("MasterBusinessNetwork")
    )

    suspend fun <T> execute(
        call: Call<T>,
        reserve: () -> Unit,
        reservedException: () -> Throwable,
        missingDataException: (Int, String) -> Throwable
    ): T {
        coroutineContext.ensureActive()
        reserve()
        val deadline = CoreRequestBudget.deadline
        // Captures the ThreadLocal's value now so the IO worker sees the caller's budget, since a
        // ThreadLocal does not follow the job onto another thread by itself.
        val requestBudget = deadline.asContextElement(deadline.get())
        val job = AtomicReference<Job?>(null)
        val reservation = MasterBusinessHandoff.execution.trackNetworkRequest {
            call.cancel()
            job.get()?.cancel()
        }
        var launched = false
        try {
            return suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation {
                    call.cancel()
                    job.get()?.cancel(CancellationException("业务网络等待中止"))
                }
                // ATOMIC start makes the worker body run even if it is cancelled before it starts,
                // so its finally still reaches reservation.finish.
                val request = requestScope.launch(
                    context = requestBudget,
                    start = CoroutineStart.ATOMIC
                ) {
                    try {
                        val response = call.execute()
                        val body = response.body()
                        if (response.isSuccessful && body != null) {
                            continuation.resume(body)
                        } else {
                            continuation.resumeWithException(
                                missingDataException(response.code(), response.message())
                            )
                        }
                    } catch (e: Throwable) {
                        // A call that was cancelled surfaces as reservedException instead of the
                        // raw I/O error.
                        continuation.resumeWithException(
                            if (call.isCanceled) reservedException() else e
                        )
                    } finally {
                        reservation.finish()
                    }
                }
                job.set(request)
                // Covers a cancellation from the tracking callback that ran before job was set,
                // when it could only cancel the call.
                if (call.isCanceled) request.cancel(CancellationException("业务网络等待已中止"))
                launched = true
            }
        } finally {
            // 只有在工作协程未启动时才需要在此释放登记
            if (!launched) reservation.finish()
        }
    }
}
