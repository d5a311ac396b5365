/*
 * Immutable snapshot of one notice; shownAtElapsedRealtime feeds the manager's 500 ms duplicate
 * check.
 */
package com.selvero.xyxpos.core.ui.notice

data class CoreProminentNoticeUiState(
    val id: Long,
    val message: String,
    val type: CoreProminentNoticeType,
    val durationMillis: Long,
    val shownAtElapsedRealtime: Long,
)
