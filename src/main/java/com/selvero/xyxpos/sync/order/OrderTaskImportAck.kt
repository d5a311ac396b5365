/*
 * Pairs a task result with the shop it was expected for.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.task.SyncDataTaskResult

data class OrderTaskImportAck(
    val shopId: Long,
    val result: SyncDataTaskResult
)
