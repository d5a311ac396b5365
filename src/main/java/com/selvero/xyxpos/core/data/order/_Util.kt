package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.Preconditions

/**
 * Failure classification of the order requests sent to the backend.
 */
object _Util {
    /**
     * True when the request itself failed (HTTP status, timeout, connection, skipped or unreadable
     * reply), as opposed to a business answer of the backend or a local fault.
     */
    @JvmStatic
    fun isHttpRequestFailure(error: Throwable): Boolean {
        val mapped = Preconditions.handle(error)
        return mapped is CoreNetworkException && mapped.errorType != CoreNetworkErrorType.UNKNOWN
    }
}
