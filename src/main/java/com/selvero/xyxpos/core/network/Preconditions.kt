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
 * Maps a failure of a backend call to the client's error types, and reads typed fields of backend
 * rows (the first of the given keys that holds a value; an unreadable value reads as null).
 */
object Preconditions {
    /** The value under the first key present with a non-null value. */
    @JvmStatic
    fun value(row: Map<String, Any?>, vararg keys: String): Any? =
        keys.firstNotNullOfOrNull { row[it] }

    @JvmStatic
    fun text(row: Map<String, Any?>, vararg keys: String): String? =
        value(row, *keys)?.toString()

    @JvmStatic
    fun long(row: Map<String, Any?>, vararg keys: String): Long? = when (val raw = value(row, *keys)) {
        is Long -> raw
        is Int -> raw.toLong()
        is Short -> raw.toLong()
        is Byte -> raw.toLong()
        is java.math.BigDecimal -> runCatching { raw.longValueExact() }.getOrNull()
        is java.math.BigInteger -> runCatching { raw.longValueExact() }.getOrNull()
        is Number -> raw.toDouble().takeIf { it % 1.0 == 0.0 }?.toLong()
        is String -> raw.trim().toLongOrNull()
        else -> null
    }

    @JvmStatic
    fun long_(row: Map<String, Any?>, vararg keys: String): Long? = long(row, *keys)

    @JvmStatic
    fun integer(row: Map<String, Any?>, vararg keys: String): Int? =
        long(row, *keys)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

    @JvmStatic
    fun decimal(row: Map<String, Any?>, vararg keys: String): java.math.BigDecimal? = when (val raw = value(row, *keys)) {
        is java.math.BigDecimal -> raw
        is java.math.BigInteger -> raw.toBigDecimal()
        is Long, is Int, is Short, is Byte -> java.math.BigDecimal.valueOf((raw as Number).toLong())
        is Number -> runCatching { java.math.BigDecimal(raw.toString()) }.getOrNull()
        is String -> raw.trim().toBigDecimalOrNull()
        else -> null
    }

    /** true/false, 1/0 and their text forms. */
    @JvmStatic
    fun boolean_(row: Map<String, Any?>, vararg keys: String): Boolean? = when (val raw = value(row, *keys)) {
        is Boolean -> raw
        is Number -> when (raw.toInt()) {
            1 -> true
            0 -> false
            else -> null
        }
        is String -> when (raw.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
        else -> null
    }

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
