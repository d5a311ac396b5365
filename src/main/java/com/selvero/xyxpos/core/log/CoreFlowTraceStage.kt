/*
 * Runs a suspending block as one traced stage, writing begin, end and failure log lines tagged
 * with the flow id and stage name. Each log call goes through diagnosticOrNull, so a failure while
 * logging cannot change the block's result or exception.
 */
package com.selvero.xyxpos.core.log

import com.selvero.xyxpos.core.log.RxJavaPlugins.diagnosticOrNull

// Runs one named stage of a traced flow, recording its begin, success and failure.
internal suspend fun <T> CoreFlowTrace.runStage(stage: String, block: suspend () -> T): T {
    val startClock = System.nanoTime()
    diagnosticOrNull("flow=$id stage=${stage}.begin") {
        CoreLogger.i("CoreFlowTrace", "flow=$id stage=$stage begin")
    }
    try {
        val value = block()
        diagnosticOrNull("flow=$id stage=${stage}.end result=ok") {
            // Integer division truncates the elapsed nanoseconds, so 2,499,999 ns is reported as a
            // cost of 2 ms.
            val costMs = (System.nanoTime() - startClock) / 1_000_000L
            CoreLogger.i("CoreFlowTrace", "flow=$id stage=$stage end result=ok cost=${costMs}ms")
        }
        return value
    } catch (throwable: Throwable) {
        diagnosticOrNull("flow=$id stage=${stage}.end businessFailure=" + throwable.stackTraceToString()) {
            val costMs = (System.nanoTime() - startClock) / 1_000_000L
            CoreLogger.e(
                "CoreFlowTrace",
                "flow=$id stage=$stage end result=business_failure cost=${costMs}ms",
                throwable
            )
        }
        diagnosticOrNull("flow=$id stage=$stage businessFailure=" + throwable.stackTraceToString()) {
            CoreLogger.e("CoreFlowTrace", "flow=$id stage=$stage business_failure", throwable)
        }
        // After logging, the block's own throwable is rethrown unchanged, including a
        // cancellation, so tracing never swallows or replaces it.
        throw throwable
    }
}
