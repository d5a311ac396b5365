/*
 * Returns the first order confirmation. A value already held in memoryCapture wins; if the capture
 * is null, the call suspends on the registration instead.
 */
package com.selvero.xyxpos.sync.order

import kotlin.jvm.internal.Ref

class OrderConfirmationAwaitTask(
    private val registration: OrderTaskImportAckRegistry.Ack,
    private val memoryCapture: Ref.ObjectRef<Any?>,
) {
    suspend operator fun invoke(): Any? {
        // A set capture is returned as the confirmation.
        if (memoryCapture.element != null) {
            return memoryCapture.element
        }
        return registration.awaitInitialOrderConfirmation()
    }
}
