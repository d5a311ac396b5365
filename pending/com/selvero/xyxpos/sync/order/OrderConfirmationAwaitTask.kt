package com.selvero.xyxpos.sync.order

import kotlin.jvm.internal.Ref
import okhttp3.internal.cache.CacheStrategy
import okio.Okio

class OrderConfirmationAwaitTask(
    private val registration: CacheStrategy,
    private val memoryCapture: Ref.ObjectRef<Any?>,
) {
    suspend operator fun invoke(): Any? {
        // A set capture cannot be cast to the expected type.
        if (memoryCapture.element != null) {
            throw ClassCastException()
        }
        // Reached only when nothing was captured; waits for the first order confirmation.
        return Okio.awaitInitialOrderConfirmation(registration)
    }
}
