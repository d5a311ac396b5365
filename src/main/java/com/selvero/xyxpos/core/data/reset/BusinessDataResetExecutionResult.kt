/*
 * Bundles database reset counts with notified and pending device counts.
 */
package com.selvero.xyxpos.core.data.reset

data class BusinessDataResetExecutionResult(
    val databaseResult: BusinessDataResetDatabaseResult,
    val notifiedDeviceCount: Int,
    val pendingDeviceCount: Int,
)
