/*
 * Unbind outcome that reports success with an empty message when built with no arguments.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceUnbindResult(
    val success: Boolean = true,
    val message: String = ""
)
