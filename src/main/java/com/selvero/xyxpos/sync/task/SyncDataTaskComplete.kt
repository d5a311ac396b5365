/*
 * Carries only the task id, built from the COMPLETE message's "complete" object.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskComplete(
    val taskId: String
)
