package com.selvero.xyxpos.core.data.order

/**
 * Extends IllegalArgumentException; retryable stays false unless the thrower passes true.
 */
class OrderMutationRejectedException(
    val errorCode: String,
    message: String,
    val retryable: Boolean = false,
) : IllegalArgumentException(message)
