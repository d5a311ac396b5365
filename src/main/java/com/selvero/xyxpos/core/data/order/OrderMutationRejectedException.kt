package com.selvero.xyxpos.core.data.order

/**
 * Extends IllegalArgumentException; retryable stays false unless the thrower passes true. A
 * rejected PAYMENT_COMMIT gives its payment lease back (releaseGeneration) unless the thrower says
 * the session may still commit under it.
 */
class OrderMutationRejectedException(
    val errorCode: String,
    message: String,
    val retryable: Boolean = false,
    val releaseGeneration: Boolean = true,
) : IllegalArgumentException(message)
