/*
 * Holds one failure's context, cause, start time and running count, with count and lastReport
 * mutable so one instance can be updated; describe renders a summary.
 */
package com.selvero.xyxpos.sync.core

data class FailureState(
    val context: String,
    val trace: String?,
    val cause: String,
    val firstFailure: Long,
    var lastReport: Long,
    var count: Long = 1
) {
    fun describe(nowMillis: Long, exceptionContext: String): String {
        // Clamped to 0 when nowMillis precedes firstFailure, e.g. now 900, first 1000 gives 0.
        val duration = (nowMillis - firstFailure).coerceAtLeast(0L)
        return buildString {
            append("设备连通探测")
            append(exceptionContext)
            append(' ')
            append(context)
            append(" failures=")
            append(count)
            append(" durationMs=")
            append(duration)
            append(" cause=")
            append(cause)
            append("；完整相同异常见本轮首次失败")
        }
    }
}
