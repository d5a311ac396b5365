package com.selvero.xyxpos.ordersystem.device

/**
 * Subclasses IllegalStateException, so handlers catching that type also catch this one.
 */
class DeviceContractViolationException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
