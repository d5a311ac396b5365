/*
 * Turns an RxJava Single into a suspending call that returns its result as text, subscribing on a
 * scheduler built from the coroutine IO dispatcher. A SerialDisposable links coroutine
 * cancellation to the subscription. Errors either cancel the coroutine, resume it with the result
 * of Preconditions.handle, or are logged if the coroutine has already finished.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import io.reactivex.Single
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.ResponseBody

/**
 * One scheduler is shared by every query, so Rx work runs on the threads of coroutine IO.
 */
private val networkQueryScheduler = Schedulers.from(Dispatchers.IO.asExecutor())

internal suspend fun <T : Any> Single<T>.awaitNetworkText(): String =
    suspendCancellableCoroutine { continuation ->
        val disposable = SerialDisposable()
        // If cancellation comes before the subscription is stored, the SerialDisposable is already
        // disposed, so it disposes the subscription when set receives it.
        continuation.invokeOnCancellation {
            disposable.dispose()
        }

        subscribeOn(networkQueryScheduler)
            // A response body is read as its text (its toString names the object, not the text).
            .map { (it as? ResponseBody)?.string() ?: it.toString() }
            .subscribe(
                { body ->
                    continuation.resume(body)
                },
                { error ->
                    // Errors arriving after the query was cancelled are only logged.
                    if (!continuation.isActive) {
                        if (error !is CancellationException) {
                            CoreLogger.w("CoreNetworkQuery", "网络查询取消后收到迟到异常\n${error.stackTraceToString()}")
                        }
                        return@subscribe
                    }
                    // Upstream cancellation cancels the coroutine instead of failing it, so
                    // callers see it as cancellation.
                    if (error is CancellationException) {
                        continuation.cancel(error)
                    } else {
                        continuation.resumeWithException(Preconditions.handle(error))
                    }
                },
            ).also(disposable::set)
    }
