/*
 * Maps a failure to text for the user. It first flattens the cause chain, then returns null at
 * once if anything in it is a cancellation. Otherwise it scans from the outermost throwable inward
 * and returns the text of the first kind it recognises. An `HttpException` is first converted by
 * `Preconditions.handle` and then mapped by a recursive call. When nothing matches, the result is
 * null, so callers supply their own fallback text.
 */
@file:JvmName("ExceptionsKt")

package com.selvero.xyxpos.ad.ui

import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteFullException
import com.alibaba.fastjson.JSONException
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.network.Preconditions
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.ordersystem.advertisement.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import retrofit2.HttpException

public fun requestFailureTextOrNull(error: Throwable?): CoreText? {
    // Walk the cause chain once, stopping at any cycle.
    val chain = ArrayList<Throwable>()
    // Identity comparison keeps throwables with custom `equals` apart. A cause cycle such as A → B
    // → A stops when A comes round the second time.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var current = error
    while (current != null && visited.add(current)) {
        chain.add(current)
        current = current.cause
    }
    // A null error gives an empty chain. `kotlinx.coroutines.CancellationException` is an alias of
    // this Java type, so a coroutine cancellation anywhere in the chain also yields null.
    if (chain.isEmpty() || chain.any { throwable ->
        throwable is CancellationException
    }) {
        return null
    }
    // Outer throwables win. A `CoreOperationException` wrapping a `SocketTimeoutException` yields
    // the operation's `userText`, not the timeout text.
    for (throwable in chain) {
        when (throwable) {
            is CoreOperationException -> return throwable.userText
            is SQLiteFullException -> return CoreText.Resource(R.string.core_action_storage_full)
            is SQLiteDatabaseLockedException -> return CoreText.Resource(R.string.core_action_storage_busy)
            is SQLiteDatabaseCorruptException -> return CoreText.Resource(R.string.core_action_storage_corrupt)
            is SSLException -> return CoreText.Resource(R.string.core_request_secure_connection_failed)
            is HttpException -> return requestFailureTextOrNull(Preconditions.handle(throwable))
            is JSONException -> return CoreText.Resource(R.string.core_request_response_unreadable)
            is CoreApiBusinessException -> {
                // The order of precedence is the exception's own `userText`, then a non-blank
                // message as raw text, then the generic failure text.
                val businessText = throwable.userText
                if (businessText != null) {
                    return businessText
                }
                val message = throwable.message
                if (!message.isNullOrBlank()) {
                    return CoreText.Raw(message)
                }
                return CoreText.Resource(R.string.core_base_request_failed)
            }
            is CoreNetworkException -> {
                val code = throwable.code
                val networkText = throwable.userText
                if (networkText != null) {
                    return networkText
                }
                // Branches follow the declaration order of the network error type.
                when (throwable.errorType.ordinal) {
                    0 -> return CoreText.Resource(R.string.core_request_cannot_connect)
                    1 -> return CoreText.Resource(R.string.core_base_request_timeout)
                    2 -> {
                        val serverMessage = throwable.serverMessage
                        if (!serverMessage.isNullOrBlank()) {
                            return CoreText.Raw(serverMessage)
                        }
                        // For example, code 500 with no server message gives the service-failed
                        // text with the argument "500"; a null code gives an empty argument.
                        return when (code) {
                            401, 402, 424 -> CoreText.Resource(R.string.core_request_sign_in_again)
                            403 -> CoreText.Resource(R.string.core_request_permission_denied)
                            else -> CoreText.Resource(R.string.core_request_service_failed, listOf(code?.toString().orEmpty()))
                        }
                    }
                    3 -> {
                        val message = throwable.message
                        return if (!message.isNullOrBlank()) {
                            CoreText.Raw(message)
                        } else {
                            CoreText.Resource(R.string.core_base_request_failed)
                        }
                    }
                    4 -> return CoreText.Resource(R.string.core_request_response_unreadable)
                    // Ordinals 5 and 6 carry no text of their own, so the scan continues with the
                    // next cause in the chain.
                    5, 6 -> continue
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            is SocketTimeoutException, is TimeoutException -> return CoreText.Resource(R.string.core_base_request_timeout)
            is InterruptedIOException -> if (throwable.message == "timeout") {
                // Only the exact message "timeout" counts as a timeout. Any other
                // `InterruptedIOException` falls through to the next cause. A
                // `SocketTimeoutException` is caught by the branch above first.
                return CoreText.Resource(R.string.core_base_request_timeout)
            }
            is UnknownHostException, is ConnectException -> return CoreText.Resource(R.string.core_request_cannot_connect)
            else -> {
            }
        }
    }
    // No throwable in the chain was recognised.
    return null
}
