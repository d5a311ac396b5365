package com.selvero.xyxpos.core.network

import java.io.IOException
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

/**
 * Basic-data requests (service methods marked [CoreBasicDataRequest]) start through one fair gate,
 * at least [CoreRequestStartPacer.INTERVAL_NANOS] apart. A call cancelled while it waits fails
 * without being sent; other requests pass straight through.
 */
internal class CoreBasicDataRequestInterceptor(
    private val pacer: CoreRequestStartPacer = sharedPacer,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.tag(Invocation::class.java)?.method()
        if (method == null || !method.isAnnotationPresent(CoreBasicDataRequest::class.java)) {
            return chain.proceed(request)
        }
        awaitStartSlot(chain.call())
        return chain.proceed(request)
    }

    private fun awaitStartSlot(call: Call) {
        pacer.lock.lockInterruptibly()
        try {
            while (true) {
                if (call.isCanceled()) throw IOException("Canceled")
                val now = pacer.nanoTime()
                val last = pacer.lastStartNanos
                val waitNanos = if (last == null) 0L else CoreRequestStartPacer.INTERVAL_NANOS - (now - last)
                if (waitNanos <= 0L) {
                    pacer.lastStartNanos = now
                    return
                }
                // Waits in short steps so a cancelled call stops waiting soon.
                pacer.sleepNanos(minOf(waitNanos, CoreRequestStartPacer.CANCEL_CHECK_NANOS))
            }
        } finally {
            pacer.lock.unlock()
        }
    }

    private companion object {
        val sharedPacer = CoreRequestStartPacer()
    }
}
