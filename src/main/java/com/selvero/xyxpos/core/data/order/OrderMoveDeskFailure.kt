/*
 * Carries a typed move-desk failure reason alongside an IllegalStateException message.
 */
package com.selvero.xyxpos.core.data.order

internal class OrderMoveDeskFailure(
    val reason: OrderMoveDeskFailureReason,
    message: String,
) : IllegalStateException(message)
