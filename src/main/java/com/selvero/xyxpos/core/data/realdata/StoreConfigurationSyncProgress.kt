/*
 * Reports a store configuration sync status with its current task, if any.
 */
package com.selvero.xyxpos.core.data.realdata

data class StoreConfigurationSyncProgress(
    val task: RealDataSyncTask?,
    val status: StoreConfigurationSyncStatus,
)
