package com.selvero.xyxpos.ordersystem.device

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Runs [requireCurrent] before each request of the client goes on, so a request whose caller is no
 * longer current fails instead of reaching the backend.
 */
internal class CoroutineCurrentInterceptor(private val requireCurrent: () -> Unit) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        requireCurrent()
        return chain.proceed(chain.request())
    }
}
