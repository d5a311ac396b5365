/*
 * Records which target serial numbers a message reached; isAllSuccess needs non-empty targets, no
 * failures, and every target in successSns.
 */
package com.selvero.xyxpos.sync.message

data class BusinessMessageDispatchResult(
    val messageId: String,
    val targetSns: List<String>,
    val successSns: List<String>,
    val failedSns: List<String>,
) {
    val isAllSuccess: Boolean
        get() = targetSns.isNotEmpty() && failedSns.isEmpty() && successSns.toSet().containsAll(targetSns)
}
