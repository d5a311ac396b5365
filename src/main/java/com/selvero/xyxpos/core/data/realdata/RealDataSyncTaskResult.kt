/*
 * Records the outcome of one sync task; finishedAtMillis defaults to the time the result is built.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataSyncTaskResult(
    val task: RealDataSyncTask,
    val success: Boolean,
    val rowCount: Int = 0,
    val changed: Boolean = false,
    val message: String = "",
    val finishedAtMillis: Long = System.currentTimeMillis()
)
