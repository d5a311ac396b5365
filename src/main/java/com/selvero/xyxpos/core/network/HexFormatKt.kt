@file:JvmName("HexFormatKt")

package com.selvero.xyxpos.core.network

import android.database.sqlite.SQLiteException
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * Walks the cause chain and returns true only if some link is a transport failure and no link is
 * disqualifying. For example, an IOException caused by an SQLiteException first sets result, then
 * returns false when it reaches the SQLiteException.
 */
internal fun isBackendTransportFailure(error: Exception): Boolean {
    var current: Throwable? = error
    // An identity-based set makes visited.add return false when the same Throwable object comes
    // back, which ends the loop on cyclic cause chains.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var result = false
    while (current != null && visited.add(current)) {
        when (current) {
            is CancellationException,
            is SQLiteException,
            is CoreApiBusinessException -> return false
            is CoreNetworkException -> {
                // Only CONNECT and TIMEOUT network errors count as transport failures. Any other
                // network error type rejects the whole chain at once.
                if (current.errorType !in setOf(CoreNetworkErrorType.CONNECT, CoreNetworkErrorType.TIMEOUT)) {
                    return false
                }
                result = true
            }

            is IOException,
            is TimeoutException -> result = true
        }
        current = current.cause
    }
    return result
}
