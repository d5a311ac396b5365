/*
 * Holds the per-target outcomes of one dispatched message.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 业务消息下发结果。
 */
data class CoreBusinessMessageDispatchResult(
    val messageId: String,
    val targetSns: List<String>,
    val successSns: List<String>,
    val failedSns: List<String>,
) {
    /**
     * True only with nonempty targets, no failures, and every target in successSns; duplicate
     * successes don't matter.
     */
    val isAllSuccess: Boolean
        get() = targetSns.isNotEmpty() &&
            failedSns.isEmpty() &&
            successSns.toSet().containsAll(targetSns)
}
