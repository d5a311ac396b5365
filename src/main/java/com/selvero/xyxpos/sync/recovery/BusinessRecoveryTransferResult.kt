/*
 * Carries the outcome of one business recovery transfer.
 */
package com.selvero.xyxpos.sync.recovery

data class BusinessRecoveryTransferResult(
    val success: Boolean,
    val recoveryId: String,
    val sourceSn: String,
    val error: String
)
