package com.selvero.xyxpos.sync.message

import kotlinx.coroutines.CoroutineScope

/**
 * Received business ACKs waiting to be applied by one drain worker on scope. pending is locked
 * while it is read or changed; worker marks the current drain worker (null: none running).
 */
internal class BusinessAcknowledgementQueue(
    @JvmField val scope: CoroutineScope,
) {
    @JvmField
    val pending = java.util.ArrayDeque<BusinessMessage>()

    @JvmField
    var worker: Any? = null
}
