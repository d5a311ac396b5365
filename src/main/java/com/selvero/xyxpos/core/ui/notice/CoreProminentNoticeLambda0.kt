/*
 * Wraps a call to CoreProminentNoticeOverlay in an invokable object whose integer selector picks
 * the modifier: 0 appends fillMaxSize to the caller's modifier, and any other value passes the
 * modifier through unchanged.
 */
package com.selvero.xyxpos.core.ui.notice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// classId 0 draws the overlay over the whole parent; any other id restarts it during recomposition.
class CoreProminentNoticeLambda0(
    private val classId: Int,
    private val state: CoreProminentNoticeUiState,
    private val modifier: Modifier,
) {
    /**
     * Defaults the selector to 0, so the overlay fills its parent.
     */
    constructor(
        state: CoreProminentNoticeUiState,
        modifier: Modifier,
    ) : this(0, state, modifier)

    @Composable
    operator fun invoke() = when (classId) {
        0 -> {
            CoreProminentNoticeOverlay(
                state = state,
                modifier = modifier.then(Modifier.fillMaxSize()),
            )
        }
        else -> {
            CoreProminentNoticeOverlay(
                state = state,
                modifier = modifier,
            )
        }
    }
}
