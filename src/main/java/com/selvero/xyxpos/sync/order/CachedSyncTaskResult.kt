/*
 * Pairs a sync task result with its completion time in milliseconds.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.task.SyncDataTaskResult

data class CachedSyncTaskResult(
    val result: SyncDataTaskResult,
    val completedAtMillis: Long
)
