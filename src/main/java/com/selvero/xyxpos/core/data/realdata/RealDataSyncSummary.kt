/*
 * Groups a run's task results; success is true when none failed, so it is also true for an empty
 * run.
 */
package com.selvero.xyxpos.core.data.realdata

data class RealDataSyncSummary(val results: List<RealDataSyncTaskResult>, val startedAtMillis: Long, val finishedAtMillis: Long) {
    val success: Boolean
        get() = results.all { it.success }

    /**
     * Stamps the finish time when the summary is built.
     */
    constructor(startedAtMillis: Long, results: List<RealDataSyncTaskResult>) : this(results, startedAtMillis, System.currentTimeMillis())
}
