package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import retrofit2.HttpException

/**
 * Maps a failure of a backend call to the client's error types.
 */
object Preconditions {
    /**
     * Client and business errors pass through unchanged. An HTTP error status becomes an HTTP
     * [CoreNetworkException] carrying the reply's trimmed msg; timeouts, connection and parse
     * failures get their own types; anything else is UNKNOWN. The original failure is kept as
     * the cause.
     */
    @JvmStatic
    fun handle(error: Throwable): Throwable = when (error) {
        is CoreNetworkException, is CoreApiBusinessException, is CoreOperationException -> error
        is HttpException -> {
            val code = error.code()
            val rawBody = runCatching { error.response()?.errorBody()?.string() }.getOrNull()
            val serverMessage = rawBody
                ?.let { body -> runCatching { JSON.parseObject(body)?.getString("msg")?.trim() }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
            CoreNetworkException(
                CoreNetworkErrorType.HTTP,
                serverMessage ?: "HTTP $code",
                error,
                code,
                false,
                serverMessage,
                rawBody,
            )
        }
        is SocketTimeoutException, is TimeoutException ->
            CoreNetworkException(CoreNetworkErrorType.TIMEOUT, error.message ?: "timeout", error)
        is InterruptedIOException ->
            if (error.message == "timeout") {
                CoreNetworkException(CoreNetworkErrorType.TIMEOUT, "timeout", error)
            } else {
                CoreNetworkException(CoreNetworkErrorType.CONNECT, error.message ?: "connection interrupted", error)
            }
        is UnknownHostException, is ConnectException, is NoRouteToHostException ->
            CoreNetworkException(CoreNetworkErrorType.CONNECT, error.message ?: "cannot connect", error)
        is CoreSkipRequestException ->
            CoreNetworkException(CoreNetworkErrorType.SKIPPED, error.message ?: "request skipped", error)
        is JSONException, is org.json.JSONException ->
            CoreNetworkException(CoreNetworkErrorType.PARSE, error.message ?: "unreadable response", error)
        is java.io.IOException ->
            CoreNetworkException(CoreNetworkErrorType.CONNECT, error.message ?: "network failure", error)
        else -> CoreNetworkException(CoreNetworkErrorType.UNKNOWN, error.message ?: error.javaClass.simpleName, error)
    }
}
