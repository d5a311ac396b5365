package com.selvero.xyxpos.ordersystem.device

/**
 * Subclasses IllegalStateException, so handlers catching that type also catch this one.
 */
class DeviceContractViolationException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause) {
    /** The error code the violation was raised with; 0 when the app found it itself. */
    var code: Int = 0
        private set

    constructor(code: Int, message: String) : this(message) {
        this.code = code
    }
}
