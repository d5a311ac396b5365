/*
 * Retries a request once with a new token when its response has status 401, 402 or 424. The
 * generation is read before the request runs, then passed with the old Authorization header to
 * CoreTokenRefreshCoordinator.refresh, along with callbacks for cancellation, the current access
 * token and the refresh provider. configProvider is called again inside those callbacks, so they
 * see the config as it is when they run. Token-free paths, a missing provider, a failed or blank
 * refresh and a canceled call all return the first response unchanged.
 */
package com.selvero.xyxpos.core.network

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import okhttp3.Interceptor
import okhttp3.Response

internal class CoreNetworkTokenRefreshInterceptor(
    private val configProvider: () -> CoreNetworkConfig,
    private val refreshCoordinator: CoreTokenRefreshCoordinator
) : Interceptor {
    private companion object {
        fun logWarn(message: String) {
            CoreLogger.w("TokenRefresh", message)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestUrl = request.url
        // Captured before proceeding, so the coordinator gets the value from before the request
        // was sent, not one read after the failure came back.
        val requestGeneration = refreshCoordinator.generation.get()
        val response = chain.proceed(request)
        if (response.code != 401 &&
            response.code != 402 &&
            response.code != 424
        ) {
            return response
        }

        val config = configProvider()

        val safeUrl = requestUrl.newBuilder()
            .encodedQuery(null)
            .encodedFragment(null)
            .build()
            .toString()
        val isTokenFree = XLog.isTokenFreePath(requestUrl, config.tokenFreePathKeywords)
        logWarn("收到 ${response.code}，准备判断是否刷新 token url=$safeUrl tokenFree=$isTokenFree")

        if (isTokenFree) {
            logWarn("当前请求命中免 token 路径，跳过 token 刷新 url=$safeUrl")
            return response
        }
        if (config.tokenRefreshProvider == null) {
            logWarn("tokenRefreshProvider 为空，无法刷新 token")
            return response
        }

        val currentAuthorization = request.header("Authorization").orEmpty()
        val refreshedToken = try {
            refreshCoordinator.refresh(
                requestGeneration,
                currentAuthorization,
                { chain.call().isCanceled() },
                { configProvider().accessTokenProvider?.invoke() },
                {
                    val tokenRefreshProvider = configProvider().tokenRefreshProvider
                    if (tokenRefreshProvider == null) {
                        logWarn("tokenRefreshProvider 为空，无法刷新 token")
                        null
                    } else {
                        tokenRefreshProvider.invoke()
                    }
                },
                true
            )
        } catch (exception: Exception) {
            // Cancellation is rethrown instead of being logged and swallowed like other failures.
            if (exception is CancellationException) throw exception
            CoreLogger.e("TokenRefresh", "token 刷新失败: ${exception.message}", exception)
            return response
        }
        if (refreshedToken.isNullOrBlank() || chain.call().isCanceled()) {
            logWarn("token 刷新返回为空，无法重试原请求 url=$safeUrl")
            return response
        }

        val retryRequest = request.newBuilder()
            .removeHeader("Authorization")
            .header("Authorization", _Util.normalizeBearer(refreshedToken))
            .build()
        // The first response is closed so its body is released; the retry goes to the next link of
        // the chain, so its response is returned as is, with no second refresh here.
        response.close()
        CoreLogger.network("TokenRefresh", "token 刷新成功，准备重试原请求 url=$safeUrl")
        return chain.proceed(retryRequest)
    }
}
