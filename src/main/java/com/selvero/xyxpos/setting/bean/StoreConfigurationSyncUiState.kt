package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus

/**
 * Every manual store task plus a null entry starts WAITING; the null key is an entry of its own.
 */
data class StoreConfigurationSyncUiState(
    val items: Map<RealDataSyncTask?, StoreConfigurationSyncStatus> =
        (RealDataSyncTask.manualStoreTasks + null).associateWith { StoreConfigurationSyncStatus.WAITING },
) {
    // FAILED is set only on entries in scope, not queued for a retry and still RUNNING or WAITING.
    // A null scopedTasks puts every entry in scope.
    fun finishUnreported(
        scopedTasks: Set<RealDataSyncTask>?,
        retryTasks: Set<RealDataSyncTask?>,
    ): StoreConfigurationSyncUiState {
        return copy(
            items = items.mapValues { (task, status) ->
                val isScopedOut = scopedTasks != null && task !in scopedTasks
                val queuedForRetry = task in retryTasks
                val abnormalStatus =
                    status == StoreConfigurationSyncStatus.RUNNING ||
                            status == StoreConfigurationSyncStatus.WAITING
                when {
                    isScopedOut || queuedForRetry || !abnormalStatus -> status
                    else -> StoreConfigurationSyncStatus.FAILED
                }
            },
        )
    }

}
